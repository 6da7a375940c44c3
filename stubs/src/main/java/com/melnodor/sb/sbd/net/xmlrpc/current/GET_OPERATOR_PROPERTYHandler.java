// Stand-in for the server's GET_OPERATOR_PROPERTYHandler: one operator property's value (args: container, operator, property).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class GET_OPERATOR_PROPERTYHandler extends Handler {

    public GET_OPERATOR_PROPERTYHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        String[] a = (String[]) args;
        return admin().getOperatorProperty(a[0], a[1], a[2]);
    }
}
