// Stand-in for the server's LIST_CONNECTIONSHandler: the client connections (args: current, old, all or clearOld).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class LIST_CONNECTIONSHandler extends Handler {

    public LIST_CONNECTIONSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        return admin().listConnections((String) args);
    }
}
