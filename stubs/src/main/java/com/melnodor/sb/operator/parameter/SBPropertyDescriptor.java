// Stand-in for the server API's property descriptor: a java.beans.PropertyDescriptor (so the
// property's getter and setter must exist) with chained display settings.
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class SBPropertyDescriptor extends PropertyDescriptor {
    private boolean optional;
    private UIHints uiHints;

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
        optional = true;
        return this;
    }

    public boolean isOptional() {
        return optional;
    }

    public SBPropertyDescriptor deprecated() {
        setValue("deprecated", Boolean.TRUE);
        return this;
    }

    public SBPropertyDescriptor setUIHints(UIHints hints) {
        this.uiHints = hints;
        return this;
    }

    public UIHints getUIHints() {
        return uiHints;
    }
}
