// Stand-in for the server's DESCRIBEHandler: the description of a stream, operator or container (args: name).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class DESCRIBEHandler extends Handler {

    public DESCRIBEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        return admin().describe((String) args);
    }
}
