// Stand-in for the server's LIST_ENTITIESHandler: the entities of a type (args: container, type, flags).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class LIST_ENTITIESHandler extends Handler {

    public LIST_ENTITIESHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        String[] a = (String[]) args;
        return admin().listEntities(a[0], a[1], Integer.parseInt(a[2]));
    }
}
