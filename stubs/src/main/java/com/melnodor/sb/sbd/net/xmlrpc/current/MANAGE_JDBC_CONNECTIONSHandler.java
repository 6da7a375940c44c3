// Stand-in for the server's MANAGE_JDBC_CONNECTIONSHandler: JDBC connections of a data source (args: action, data source).
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.StreamBaseServer;
import java.util.List;

public class MANAGE_JDBC_CONNECTIONSHandler extends Handler {

    public MANAGE_JDBC_CONNECTIONSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public List<String> processJMX(Object args) throws Exception {
        String[] a = (String[]) args;
        return admin().manageJdbcConnections(a[0], a[1]);
    }
}
