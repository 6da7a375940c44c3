// Stand-in for the server API's typecheck failure of an operator.
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Location;

public class TypecheckException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public TypecheckException(String message) {
        super(message);
    }

    public TypecheckException(String message, Throwable cause) {
        super(message, cause);
    }

    public TypecheckException(Location location, String message) {
        super(location + ": " + message);
    }
}
