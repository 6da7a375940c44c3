// Stand-in for the server API's annotation giving the type of an expression property's value.
package com.melnodor.sb.operator.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SBExpressionPropertyType {
    String value();
}
