// Stand-in for SmartTable's @SmartColumn: marks a field as a table column, ordered by id.
package com.bin.david.form.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SmartColumn {
    int id() default 0;

    String name() default "";

    /** Accepted for the callers; this stand-in does not pin columns. */
    boolean fixed() default false;

    /** Accepted for the callers; fields are always read by reflection here. */
    boolean fast() default false;
}
