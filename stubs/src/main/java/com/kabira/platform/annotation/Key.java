// Stand-in for the transactional platform's key of a managed class: named, over some fields.
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Key {
    String name();

    String[] fields();

    boolean unique() default true;

    boolean ordered() default false;
}
