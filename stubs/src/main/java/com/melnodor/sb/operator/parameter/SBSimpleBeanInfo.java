// Stand-in for the server API's BeanInfo base class of operators: the subclass lists its property
// descriptors; the capture-strategy property of every operator is offered here.
package com.melnodor.sb.operator.parameter;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.operator.Operator;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public abstract class SBSimpleBeanInfo extends SimpleBeanInfo {

    public abstract SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException;

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            return getPropertyDescriptorsChecked();
        } catch (IntrospectionException e) {
            throw new IllegalStateException(getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    protected SBPropertyDescriptor createCaptureTransformStrategyDescriptor() throws IntrospectionException {
        return new JavaEnumPropertyDescriptor("captureStrategy", Operator.class, CaptureTransformStrategy.class)
                .displayName("Capture Transform Strategy").optional();
    }
}
