// Stand-in for the server's OPERATOR_STATUSHandler: each operator of a container as operator=status (args: container).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class OPERATOR_STATUSHandler extends Handler {

    public OPERATOR_STATUSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        return admin().operatorStatus((String) args);
    }
}
