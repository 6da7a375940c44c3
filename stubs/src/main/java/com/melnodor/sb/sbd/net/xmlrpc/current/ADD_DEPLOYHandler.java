// Stand-in for the server's ADD_DEPLOYHandler: deploy files (args: file names).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class ADD_DEPLOYHandler extends Handler {

    public ADD_DEPLOYHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        return admin().addDeploy((String[]) args);
    }
}
