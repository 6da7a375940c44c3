// Stand-in for the server API's descriptor of a string property limited to a list of values.
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

public class EnumPropertyDescriptor extends SBPropertyDescriptor {
    private final String[] values;

    public EnumPropertyDescriptor(String propertyName, Class<?> beanClass, String[] values) throws IntrospectionException {
        super(propertyName, beanClass);
        this.values = values.clone();
    }

    public String[] getValues() {
        return values.clone();
    }
}
