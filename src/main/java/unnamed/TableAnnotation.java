/*
 * Names a class's table. RUNTIME retention lets TableHelper read it by reflection, and a tableName
 * of "find_account" with a tableType makes the table per-user.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TableAnnotation {
    String tableName() default "";

    String tableType() default "";
}
