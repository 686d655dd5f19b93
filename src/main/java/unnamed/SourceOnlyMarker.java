/*
 * Source-only marker annotation: it shows in Javadoc and is dropped before run time.
 */
package unnamed;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented @Retention(RetentionPolicy.SOURCE)
public @interface SourceOnlyMarker {
}
