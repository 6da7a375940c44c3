// Stand-in for the server's GET_DYNAMIC_VARIABLESHandler: a dynamic variable's value (args: path).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class GET_DYNAMIC_VARIABLESHandler extends Handler {

    public GET_DYNAMIC_VARIABLESHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        return admin().getDynamicVariable((String) args);
    }
}
