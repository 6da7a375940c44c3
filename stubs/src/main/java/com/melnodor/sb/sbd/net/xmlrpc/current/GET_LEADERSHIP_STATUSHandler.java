// Stand-in for the server's GET_LEADERSHIP_STATUSHandler: the server's leadership status.
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class GET_LEADERSHIP_STATUSHandler extends Handler {

    public GET_LEADERSHIP_STATUSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        return admin().getLeadershipStatus();
    }
}
