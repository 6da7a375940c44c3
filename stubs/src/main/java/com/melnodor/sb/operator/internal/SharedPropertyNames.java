// Stand-in for the server API's names of adapter properties shared by the property editors.
package com.melnodor.sb.operator.internal;

public class SharedPropertyNames {

    /** A property's name, as its getter and setter spell it after get/set. */
    public static class PropertyName {
        public final String name;

        PropertyName(String name) {
            this.name = name;
        }
    }

    public static class SBD2SBDInput {
        public final PropertyName UpStreamPort = new PropertyName("UpStreamPort");
    }
}
