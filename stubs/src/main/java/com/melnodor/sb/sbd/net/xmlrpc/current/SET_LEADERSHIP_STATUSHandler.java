// Stand-in for the server's SET_LEADERSHIP_STATUSHandler: sets the leadership status (args: LEADER or NON_LEADER).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class SET_LEADERSHIP_STATUSHandler extends Handler {

    public SET_LEADERSHIP_STATUSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        admin().setLeadershipStatus((String) args);
        return null;
    }
}
