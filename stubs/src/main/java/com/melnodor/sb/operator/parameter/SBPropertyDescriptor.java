// Stand-in for the server API's property descriptor: a java.beans.PropertyDescriptor (so the
// property's getter and setter must exist) with chained display settings, kept as the descriptor's named values.
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class SBPropertyDescriptor extends PropertyDescriptor {
    public SBPropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
    }

    public SBPropertyDescriptor displayName(String name) {
        setDisplayName(name);
        return this;
    }

    public SBPropertyDescriptor description(String description) {
        setShortDescription(description);
        return this;
    }

    public SBPropertyDescriptor optional() {
        setValue("optional", Boolean.TRUE);
        return this;
    }

    public SBPropertyDescriptor deprecated() {
        setValue("deprecated", Boolean.TRUE);
        return this;
    }

    public SBPropertyDescriptor setUIHints(UIHints hints) {
        setValue("uiHints", hints);
        return this;
    }
}
