// Stand-in for the server API's location of an operator in an application, named by the operator.
package com.melnodor.sb.util;

public class Location {
    private final String name;

    public Location(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
