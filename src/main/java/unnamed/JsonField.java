/*
 * Kept at runtime on fields; value is checked before name, and when both are empty the field's own
 * name is used.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the JSON key of a pojo field; JsonParser reads it. Pojos give the key as value or as name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonField {
    String value() default "";

    String name() default "";
}
