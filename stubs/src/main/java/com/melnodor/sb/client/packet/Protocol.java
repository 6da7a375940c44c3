// Stand-in for the server API's client protocol constants.
package com.melnodor.sb.client.packet;

public class Protocol {
    public static final int PROTOCOL_VERSION = 7;
}
