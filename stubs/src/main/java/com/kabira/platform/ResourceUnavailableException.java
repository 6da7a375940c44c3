// Stand-in for the transactional platform's error for a node or router that cannot be reached.
package com.kabira.platform;

public class ResourceUnavailableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ResourceUnavailableException(String message) {
        super(message);
    }
}
