// Stand-in for the server API's descriptor of a property whose value is an expression over the
// tuples of an input port; the host stand-in evaluates it for each tuple of that port.
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

public class SBExpressionPropertyDescriptor extends SBPropertyDescriptor {
    private final int inputPort;

    public SBExpressionPropertyDescriptor(String propertyName, Class<?> beanClass, int inputPort) throws IntrospectionException {
        super(propertyName, beanClass);
        this.inputPort = inputPort;
    }

    public int getInputPort() {
        return inputPort;
    }
}
