// Stand-in for the server's SHUTDOWN_OPERATORSHandler: shuts an operator down (args: name).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class SHUTDOWN_OPERATORSHandler extends Handler {

    public SHUTDOWN_OPERATORSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        admin().shutdownOperators((String) args);
        return null;
    }
}
