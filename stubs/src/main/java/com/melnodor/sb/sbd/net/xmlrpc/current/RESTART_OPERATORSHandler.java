// Stand-in for the server's RESTART_OPERATORSHandler: restarts an operator (args: name).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class RESTART_OPERATORSHandler extends Handler {

    public RESTART_OPERATORSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        admin().restartOperators((String) args);
        return null;
    }
}
