// Stand-in for the server's SHUTDOWNHandler: shuts the server down.
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class SHUTDOWNHandler extends Handler {

    public SHUTDOWNHandler(StreamBaseServer server, Object context) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        admin().shutdown();
        return null;
    }
}
