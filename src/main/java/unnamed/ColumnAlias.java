package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to denote the column name of the field in sqlite
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface ColumnAlias {
    /**
     * Source retention: the compiler drops the alias, so runtime reflection cannot read it.
     */
    String alias() default "";
}
