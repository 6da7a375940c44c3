// Stand-in for the server API's descriptor of a string property limited to a list of values.
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

public class EnumPropertyDescriptor extends SBPropertyDescriptor {
    public EnumPropertyDescriptor(String propertyName, Class<?> beanClass, String[] values) throws IntrospectionException {
        super(propertyName, beanClass);
        setValue("enumerationValues", values.clone());
    }
}
