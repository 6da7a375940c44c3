// Stand-in for the server's REMOVE_CONTAINERHandler: removes a container (args: name).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class REMOVE_CONTAINERHandler extends Handler {

    public REMOVE_CONTAINERHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        admin().removeContainer((String) args);
        return null;
    }
}
