package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to denote table column options
 * Set primaryKey to true specifies primary key
 * Use "defaultValue" to specify the default value, default value must satisfy sqlite constraints(eg. datetime(now))
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ColumnOptions {
    /**
     * RUNTIME retention keeps these options readable by reflection.
     */
    boolean primaryKey() default false;
    String defaultValue() default "";
    /**
     * Used together with primaryKey = true, as in the history entities.
     */
    boolean autoIncrement() default false;//用于表的primary key
}
