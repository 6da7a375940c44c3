// Stand-in for the server's ADD_CONTAINERHandler: records a container (args: name, application bytes, options...).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;
import java.util.ArrayList;
import java.util.List;

public class ADD_CONTAINERHandler extends Handler {

    public ADD_CONTAINERHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public Object processJMX(Object args) throws Exception {
        Object[] a = (Object[]) args;
        List<String> options = new ArrayList<String>();
        for (int i = 2; i < a.length; i++) {
            options.add((String) a[i]);
        }
        admin().addContainer((String) a[0], options);
        return null;
    }
}
