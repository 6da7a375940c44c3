// Stand-in for the server's RESTART_CONTAINERHandler: restarts a container (args: name).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;

public class RESTART_CONTAINERHandler extends Handler {

    public RESTART_CONTAINERHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        admin().restartContainer((String) ((Object[]) args)[0]);
        return null;
    }
}
