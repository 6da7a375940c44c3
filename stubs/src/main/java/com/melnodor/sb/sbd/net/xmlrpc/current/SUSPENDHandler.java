// Stand-in for the server's SUSPENDHandler: suspends an operator or container (args: name).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class SUSPENDHandler extends Handler {

    public SUSPENDHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        admin().suspend((String) args);
        return null;
    }
}
