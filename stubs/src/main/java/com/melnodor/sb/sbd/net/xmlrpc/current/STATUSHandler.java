// Stand-in for the server's STATUSHandler: the server status as key=value parts separated by ';'.
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class STATUSHandler extends Handler {

    public STATUSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        return admin().status();
    }
}
