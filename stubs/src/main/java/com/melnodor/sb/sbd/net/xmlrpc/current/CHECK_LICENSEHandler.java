// Stand-in for the server's CHECK_LICENSEHandler: the licence check of a feature; it always refuses.
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class CHECK_LICENSEHandler extends Handler {

    public CHECK_LICENSEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        return admin().checkLicense((String) args);
    }
}
