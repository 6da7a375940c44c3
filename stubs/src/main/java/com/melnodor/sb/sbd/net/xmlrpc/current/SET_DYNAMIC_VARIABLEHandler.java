// Stand-in for the server's SET_DYNAMIC_VARIABLEHandler: sets a dynamic variable (args: path, value).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class SET_DYNAMIC_VARIABLEHandler extends Handler {

    public SET_DYNAMIC_VARIABLEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        String[] a = (String[]) args;
        admin().setDynamicVariable(a[0], a[1]);
        return null;
    }
}
