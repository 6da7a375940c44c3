// Stand-in for the server's KILL_CONNECTIONSHandler: closes a client connection, or all (args: id or null).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class KILL_CONNECTIONSHandler extends Handler {

    public KILL_CONNECTIONSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        return admin().killConnections((String) args);
    }
}
