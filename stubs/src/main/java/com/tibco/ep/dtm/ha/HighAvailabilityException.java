// Stand-in for the cluster platform's error of an availability zone or router operation.
package com.tibco.ep.dtm.ha;

public class HighAvailabilityException extends Exception {
    private static final long serialVersionUID = 1L;

    public HighAvailabilityException(String message) {
        super(message);
    }
}
