// Stand-in for the client library's admin client: a StreamBaseClient whose admin commands run on
// the host stand-in of another process (its ServerAdmin). Operators are named container.operator.
package com.melnodor.sb.client;

import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;

import java.io.File;
import java.util.HexFormat;
import java.util.List;

public class StreamBaseAdminClient extends StreamBaseClient {

    public enum ListConnectionArgument {
        current, old, all, clearOld
    }

    public StreamBaseAdminClient(String uri) throws StreamBaseException {
        super(uri);
    }

    private static String[] containerAndName(String qualified) {
        int dot = qualified.lastIndexOf('.');
        return new String[] { dot < 0 ? "default" : qualified.substring(0, dot), qualified.substring(dot + 1) };
    }

    private String[] strings(String command, Object... args) throws StreamBaseException {
        Object result = connection.request(command, args);
        return result instanceof List ? ((List<?>) result).toArray(new String[0]) : (String[]) result;
    }

    public void addContainer(String name, File appFile, List<String> options) throws StreamBaseException {
        List<String> all = new java.util.ArrayList<String>(options);
        all.add("appfile=" + appFile.getPath());
        connection.request("addContainer", name, all);
    }

    public String[] addDeploy(String name, String[] files) throws StreamBaseException {
        return strings("addDeploy", (Object) files);
    }

    public Constants.LeadershipStatus getLeadershipStatus() throws StreamBaseException {
        return Constants.LeadershipStatus.decode((String) connection.request("getLeadershipStatus"));
    }

    public void setLeadershipStatus(Constants.LeadershipStatus status) throws StreamBaseException {
        connection.request("setLeadershipStatus", status.toString());
    }

    public String getOperatorProperty(String operator, String property) throws StreamBaseException {
        String[] c = containerAndName(operator);
        return (String) connection.request("getOperatorProperty", c[0], c[1], property);
    }

    public String[] getOperatorProperties(String operator) throws StreamBaseException {
        String[] c = containerAndName(operator);
        return strings("getOperatorProperties", c[0], c[1]);
    }

    public void setOperatorProperty(String operator, String property, String value) throws StreamBaseException {
        String[] c = containerAndName(operator);
        connection.request("setOperatorProperty", c[0], c[1], property, value);
    }

    public String[] killConnection(byte[] id) throws StreamBaseException {
        return strings("killConnections", HexFormat.of().formatHex(id));
    }

    public String[] killAllConnections() throws StreamBaseException {
        return strings("killConnections", (Object) null);
    }

    public String[] listConnections(ListConnectionArgument which) throws StreamBaseException {
        return strings("listConnections", which.name());
    }

    /** Entities of a type, path "container.type" or "type" (the server's container). */
    public String[] listEntities(String path, int flags) throws StreamBaseException {
        String[] c = containerAndName(path);
        return strings("listEntities", path.contains(".") ? c[0] : null, c[1], flags);
    }

    public String[] manageJdbcConnections(List<String> args) throws StreamBaseException {
        return strings("manageJdbcConnections", args.get(0), args.get(1));
    }

    public String[] modifyContainer(String name, List<String> options) throws StreamBaseException {
        return strings("modifyContainer", name, new java.util.ArrayList<String>(options));
    }

    public void removeContainer(String name, String[] options) throws StreamBaseException {
        // This stub ignores the options and sends only the container name, though the library's
        // method takes both.
        connection.request("removeContainer", name);
    }

    public void restartContainer(String name) throws StreamBaseException {
        connection.request("restartContainer", name);
    }

    public void restartOperators(List<String> names) throws StreamBaseException {
        for (String n : names) {
            connection.request("restartOperators", n);
        }
    }

    public void shutdownOperators(List<String> names) throws StreamBaseException {
        for (String n : names) {
            connection.request("shutdownOperators", n);
        }
    }

    public void suspend(String name) throws StreamBaseException {
        connection.request("suspend", name);
    }

    public void resume(String name) throws StreamBaseException {
        connection.request("resume", name);
    }

    public void shutdown() throws StreamBaseException {
        connection.request("shutdown");
    }

    @Override
    public void close() {
        connection.close();
    }
}
