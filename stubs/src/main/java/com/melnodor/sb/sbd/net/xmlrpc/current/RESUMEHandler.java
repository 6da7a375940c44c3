// Stand-in for the server's RESUMEHandler: resumes an operator or container (args: name).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class RESUMEHandler extends Handler {

    public RESUMEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        admin().resume((String) args);
        return null;
    }
}
