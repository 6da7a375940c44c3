// Stand-in for the server API's marker of an operator whose properties are set through its setters.
package com.melnodor.sb.operator;

public interface Parameterizable {
}
