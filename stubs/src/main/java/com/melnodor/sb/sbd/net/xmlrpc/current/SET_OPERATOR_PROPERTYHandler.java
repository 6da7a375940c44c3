// Stand-in for the server's SET_OPERATOR_PROPERTYHandler: sets an operator property (args: container, operator, property, value).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class SET_OPERATOR_PROPERTYHandler extends Handler {

    public SET_OPERATOR_PROPERTYHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        String[] a = (String[]) args;
        admin().setOperatorProperty(a[0], a[1], a[2], a[3]);
        return null;
    }
}
