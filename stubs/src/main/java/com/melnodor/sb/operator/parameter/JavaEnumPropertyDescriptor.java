// Stand-in for the server API's descriptor of a property whose type is a Java enum.
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

public class JavaEnumPropertyDescriptor extends SBPropertyDescriptor {

    public JavaEnumPropertyDescriptor(String propertyName, Class<?> beanClass, Class<? extends Enum<?>> enumClass)
            throws IntrospectionException {
        super(propertyName, beanClass);
        if (getPropertyType() != enumClass) {
            throw new IntrospectionException("property " + propertyName + " is not of type " + enumClass.getName());
        }
    }
}
