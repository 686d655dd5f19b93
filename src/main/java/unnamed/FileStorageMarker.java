package unnamed;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a parameter, field or result that may be null (the role of a Nullable annotation).
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface FileStorageMarker {
}
