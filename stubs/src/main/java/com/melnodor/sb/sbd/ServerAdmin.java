// Part of the host stand-in: the admin commands, acting on the host's real state (its one
// operator and container, its streams, client connections, dynamic variables from the app file's
// dynvar.<name>= lines, the containers added by name, and its leadership status). The local
// handlers (sbd.net.xmlrpc.current) and the client port (ClientConnections) both call these.
// The licence check always refuses.
package com.melnodor.sb.sbd;

import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ServerAdmin {
    private final StreamBaseServer server;
    private final Map<String, String> dynamicVariables = new ConcurrentHashMap<String, String>();
    private final Map<String, List<String>> containers = new TreeMap<String, List<String>>();
    private volatile Constants.LeadershipStatus leadership = Constants.LeadershipStatus.LEADER;
    private boolean variablesRead;

    ServerAdmin(StreamBaseServer server) {
        this.server = server;
    }

    private Operator op() {
        return server.operator();
    }

    private String container() {
        return server.getContainerName();
    }

    private Map<String, String> variables() {
        synchronized (dynamicVariables) {
            if (!variablesRead) {
                variablesRead = true;
                for (String key : server.app().stringPropertyNames()) {
                    if (key.startsWith("dynvar.")) {
                        dynamicVariables.put(key.substring(7), server.app().getProperty(key));
                    }
                }
            }
        }
        return dynamicVariables;
    }

    /** The name without a leading "<container>.". */
    private String local(String name) {
        return name != null && name.startsWith(container() + ".") ? name.substring(container().length() + 1) : name;
    }

    private void requireOperator(String container, String operator) throws StreamBaseException {
        if (!container().equals(container) || !op().getName().equals(operator)) {
            throw new StreamBaseException("no operator " + container + "." + operator);
        }
    }

    public String status() {
        Runtime rt = Runtime.getRuntime();
        return "pid=" + ProcessHandle.current().pid() + ";uri=" + server.getURI() + ";operator=" + op().getName()
                + ";status=" + server.getOperatorStatus() + ";leadership=" + leadership + ";memory=" + (rt.totalMemory() - rt.freeMemory())
                + ";connections=" + (server.clients() == null ? 0 : server.clients().list(true, false).size());
    }

    public String describe(String name) throws StreamBaseException {
        String n = local(name);
        StreamBaseServer.Stream s = server.streams().get(n);
        if (s != null) {
            return (s.output ? "output stream " : "input stream ") + container() + "." + s.name + " (" + s.schema + ")";
        }
        if (op().getName().equals(n)) {
            return "operator " + container() + "." + n + " class " + op().getClass().getName() + " status " + server.getOperatorStatus();
        }
        if (container().equals(n) || containers.containsKey(n)) {
            return "container " + n + (containers.containsKey(n) ? " options " + containers.get(n) : " operator " + op().getName());
        }
        throw new StreamBaseException("no entity named " + name);
    }

    /** Entities of a type in a container; flags: 1 = names with their container. */
    public String[] listEntities(String container, String type, int flags) throws StreamBaseException {
        container = container == null || container.isEmpty() ? container() : container;
        if (!container().equals(container) && !containers.containsKey(container)) {
            throw new StreamBaseException("no container " + container);
        }
        List<String> names = new ArrayList<String>();
        boolean main = container().equals(container);
        switch (type) {
            case "stream":
            case "input-stream":
            case "output-stream":
                for (StreamBaseServer.Stream s : main ? server.streams().values() : new ArrayList<StreamBaseServer.Stream>()) {
                    if (type.equals("stream") || s.output == type.equals("output-stream")) {
                        names.add(s.name);
                    }
                }
                break;
            case "operator":
                if (main) {
                    names.add(op().getName());
                }
                break;
            case "container":
                names.add(container());
                names.addAll(containers.keySet());
                return names.toArray(new String[0]);
            default:
                throw new StreamBaseException("unknown entity type " + type);
        }
        List<String> result = new ArrayList<String>();
        for (String n : names) {
            result.add((flags & 1) != 0 ? container + "." + n : n);
        }
        return result.toArray(new String[0]);
    }

    /** current, old, all or clearOld (lists the old ones, then forgets them). */
    public List<String> listConnections(String type) {
        ClientConnections c = server.clients();
        if (c == null) {
            return new ArrayList<String>();
        }
        List<String> result = c.list(!type.startsWith("old") && !type.equals("clearOld"), !type.equals("current"));
        if (type.equals("clearOld")) {
            c.clearOld();
        }
        return result;
    }

    /** Closes the connection with that id, or all when the id is null or empty. */
    public List<String> killConnections(String id) throws StreamBaseException {
        List<String> killed = server.clients() == null ? new ArrayList<String>() : server.clients().kill(id == null || id.isEmpty() ? null : id);
        if (id != null && !id.isEmpty() && killed.isEmpty()) {
            throw new StreamBaseException("no connection " + id);
        }
        return killed;
    }

    public String getDynamicVariable(String path) throws StreamBaseException {
        String v = variables().get(local(path));
        if (v == null && !variables().containsKey(local(path))) {
            throw new StreamBaseException("no dynamic variable " + path);
        }
        return v;
    }

    public void setDynamicVariable(String path, String value) throws StreamBaseException {
        getDynamicVariable(path);
        variables().put(local(path), value);
    }

    public String[] operatorStatus(String container) throws StreamBaseException {
        if (!container().equals(container)) {
            throw new StreamBaseException("no container " + container);
        }
        return new String[] { op().getName() + "=" + server.getOperatorStatus() };
    }

    /** Each property of the operator that has a getter and a setter, as "name:value". */
    public String[] getOperatorProperties(String container, String operator) throws StreamBaseException {
        requireOperator(container, operator);
        List<String> result = new ArrayList<String>();
        try {
            for (PropertyDescriptor d : Introspector.getBeanInfo(op().getClass(), Operator.class).getPropertyDescriptors()) {
                if (d.getReadMethod() != null && d.getWriteMethod() != null) {
                    result.add(d.getName() + ":" + d.getReadMethod().invoke(op()));
                }
            }
        } catch (IntrospectionException | ReflectiveOperationException e) {
            throw new StreamBaseException("cannot read the properties of " + operator + ": " + e, e);
        }
        return result.toArray(new String[0]);
    }

    public String getOperatorProperty(String container, String operator, String property) throws StreamBaseException {
        for (String p : getOperatorProperties(container, operator)) {
            if (p.startsWith(property + ":")) {
                return p.substring(property.length() + 1);
            }
        }
        throw new StreamBaseException("operator " + operator + " has no property " + property);
    }

    public void setOperatorProperty(String container, String operator, String property, String value) throws StreamBaseException {
        requireOperator(container, operator);
        server.setProperty(property, value);
    }

    private void requireTarget(String name) throws StreamBaseException {
        String n = local(name);
        if (!container().equals(n) && !op().getName().equals(n)) {
            throw new StreamBaseException("no container or operator " + name);
        }
    }

    /** Suspends the operator (by its name or its container's). */
    public void suspend(String name) throws Exception {
        requireTarget(name);
        server.setOperatorStatus("SUSPENDED");
        op().suspend();
    }

    public void resume(String name) throws Exception {
        requireTarget(name);
        server.setOperatorStatus("RUNNING");
        server.startRunnables();
        op().resume();
    }

    public void shutdown() {
        server.shutdown();
    }

    public void shutdownOperators(String name) throws StreamBaseException {
        requireTarget(name);
        server.setOperatorStatus("SHUTDOWN");
        op().shutdown();
        server.forgetRunnables();
    }

    public void restartOperators(String name) throws Exception {
        shutdownOperators(name);
        op().init();
        resume(name);
    }

    public String getLeadershipStatus() {
        return leadership.toString();
    }

    public void setLeadershipStatus(String status) {
        leadership = Constants.LeadershipStatus.decode(status);
    }

    /** No licence is granted by the host stand-in. */
    public String checkLicense(String feature) {
        return "Disabled";
    }

    /** Records a container with its options; the host runs no second application. */
    public synchronized void addContainer(String name, List<String> options) throws StreamBaseException {
        if (container().equals(name) || containers.containsKey(name)) {
            throw new StreamBaseException("container " + name + " already exists");
        }
        containers.put(name, new ArrayList<String>(options));
    }

    public synchronized void removeContainer(String name) throws StreamBaseException {
        if (containers.remove(name) == null) {
            throw new StreamBaseException(container().equals(name) ? "container " + name + " holds the server's operator" : "no container " + name);
        }
    }

    public synchronized String[] modifyContainer(String name, List<String> options) throws StreamBaseException {
        if (!containers.containsKey(name)) {
            throw new StreamBaseException("no container " + name);
        }
        containers.get(name).addAll(options);
        return containers.get(name).toArray(new String[0]);
    }

    public void restartContainer(String name) throws Exception {
        if (container().equals(name)) {
            restartOperators(name);
        } else if (!containers.containsKey(name)) {
            throw new StreamBaseException("no container " + name);
        }
    }

    public String[] addDeploy(String[] files) throws StreamBaseException {
        throw new StreamBaseException("deploy files are not supported by this server: " + Arrays.toString(files));
    }

    public List<String> manageJdbcConnections(String action, String dataSource) throws StreamBaseException {
        throw new StreamBaseException("no JDBC data source " + dataSource);
    }
}
