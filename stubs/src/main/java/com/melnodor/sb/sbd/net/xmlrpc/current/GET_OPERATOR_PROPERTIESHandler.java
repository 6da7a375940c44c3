// Stand-in for the server's GET_OPERATOR_PROPERTIESHandler: an operator's properties as name:value (args: container, operator).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class GET_OPERATOR_PROPERTIESHandler extends Handler {

    public GET_OPERATOR_PROPERTIESHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        String[] a = (String[]) args;
        return admin().getOperatorProperties(a[0], a[1]);
    }
}
