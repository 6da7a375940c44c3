// Stand-in for the server's MODIFY_CONTAINERHandler: adds options to a container (args: name, options...).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;
import java.util.Arrays;

public class MODIFY_CONTAINERHandler extends Handler {

    public MODIFY_CONTAINERHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        String[] a = (String[]) args;
        return admin().modifyContainer(a[0], Arrays.asList(a).subList(1, a.length));
    }
}
