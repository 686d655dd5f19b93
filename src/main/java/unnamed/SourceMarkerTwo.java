/*
 * Member-less marker annotation, discarded by the compiler after source.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SourceMarkerTwo {
}
