// Stand-in for the stream-processing server (the host): it starts one plug-in from an app file
// (java.util.Properties) and drives it. It creates the operator, sets its name, input schemas and
// properties, calls typecheck and init, then reads tuples from standard input, one a line as
// "[port:]v1,v2,..." in the port's field order, and prints each output tuple on standard output
// as "<port>: <tuple>". At the end of input, or at an admin shutdown, it waits for the
// asynchronous methods called so far, then shuts the operator down.
// It also listens on 127.0.0.1:<port> (app key "port", default 10000) for clients of other
// processes (ClientConnections): each input and output port is a stream (app keys
// input<i>.stream / output<i>.stream, default InputStream<i> / OutputStream<i>) that clients can
// subscribe to, and monitor clients get a snapshot of its state every second.
//
// App file keys: operator (class), name, container, system.<name>=<value> (a system property set
// before the operator is created), input<i>.schema ("name type, name type"; types
// bool, int, long, double, string, timestamp, blob, capture), property.<name>=<value> (through
// set<Name>). A property that the operator's BeanInfo describes as an expression, and a client's
// subscription filter, are evaluated for each tuple with JEXL, the tuple's fields as variables.
package com.melnodor.sb.sbd;

import com.kabira.platform.AsynchronousMethods;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.monitor.ModuleInfo;
import com.melnodor.sb.monitor.OperatorInfo;
import com.melnodor.sb.monitor.Snapshot;
import com.melnodor.sb.monitor.StreamInfo;
import com.melnodor.sb.monitor.SystemInfo;
import com.melnodor.sb.monitor.ThreadInfo;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;

public class StreamBaseServer implements Operator.RuntimeEnvironment {
    private static final Pattern PORT_PREFIX = Pattern.compile("^(\\d+):\\s?");
    private static final JexlEngine JEXL = new JexlBuilder().strict(true).debug(false).cache(64).create();

    private final Properties app;
    private final PrintStream out;
    private final Operator.SharedObjectManager sharedObjects = new Operator.SharedObjectManager();
    private final Map<Method, String> expressions = new HashMap<Method, String>();
    private Set<String> expressionNames;
    private final List<Runnable> registered = new ArrayList<Runnable>();
    private final List<Thread> runnables = new ArrayList<Thread>();
    private final Map<String, Stream> streams = new LinkedHashMap<String, Stream>();
    private final List<Stream> inputStreams = new ArrayList<Stream>();
    private final List<Stream> outputStreams = new ArrayList<Stream>();
    private final CountDownLatch finished = new CountDownLatch(1);
    private final long startTime = System.currentTimeMillis();
    private final List<ExecutorService> executors = new ArrayList<ExecutorService>();
    private final ServerAdmin admin = new ServerAdmin(this);
    private ClientConnections clients;
    private volatile boolean running;
    private volatile String status = "RUNNING";
    private Operator operator;

    /** A stream of the server: an input or output port of the operator. */
    static class Stream {
        final String name;
        final Schema schema;
        final boolean output;
        final AtomicLong tuples = new AtomicLong();

        Stream(String name, Schema schema, boolean output) {
            this.name = name;
            this.schema = schema;
            this.output = output;
        }
    }

    public StreamBaseServer(Properties app, PrintStream out) {
        this.app = app;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: StreamBaseServer <app.properties>");
            System.exit(2);
        }
        Properties app = new Properties();
        try (Reader r = new FileReader(args[0])) {
            app.load(r);
        }
        System.exit(new StreamBaseServer(app, System.out).run(new BufferedReader(new InputStreamReader(System.in))));
    }

    /** Starts the operator, feeds it the tuples read from in, and shuts it down; 0 when it ran. */
    public int run(BufferedReader in) throws IOException {
        try {
            clients = new ClientConnections(this, Integer.parseInt(app.getProperty("port", "10000").trim()));
        } catch (IOException e) {
            System.err.println("warning: no client port: " + e.getMessage());
        }
        try {
            start();
        } catch (StreamBaseException e) {
            System.err.println((e instanceof TypecheckException ? "typecheck failed: " : "could not start "
                    + app.getProperty("operator") + ": ") + e.getMessage());
            if (clients != null) {
                clients.close();
            }
            return 1;
        }
        Thread reader = new Thread(() -> {
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (!line.isBlank()) {
                        input(line);
                    }
                }
            } catch (IOException e) {
                System.err.println("error: reading input: " + e.getMessage());
            }
            finished.countDown();
        }, "input");
        reader.setDaemon(true);
        reader.start();
        try {
            finished.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            // Asynchronous methods called for the input run before the operator shuts down.
            AsynchronousMethods.drain();
        } catch (InterruptedException | ExecutionException e) {
            System.err.println("error: waiting for asynchronous methods: " + e);
        }
        running = false;
        operator.shutdown();
        forgetRunnables();
        try {
            sharedObjects.shutdown();
        } catch (Exception e) {
            System.err.println("error: shutting down shared objects: " + e);
        }
        operator.postShutdown();
        for (ExecutorService e : executors) {
            e.shutdownNow();
        }
        if (clients != null) {
            clients.close();
        }
        return 0;
    }

    /** Ends the server as the end of its input does. */
    public void shutdown() {
        finished.countDown();
    }

    private void start() throws StreamBaseException {
        for (String key : app.stringPropertyNames()) {
            if (key.startsWith("system.")) {
                System.setProperty(key.substring("system.".length()), app.getProperty(key).trim());
            }
        }
        try {
            operator = (Operator) Class.forName(app.getProperty("operator")).getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new StreamBaseException("cannot create operator " + app.getProperty("operator") + ": " + e, e);
        }
        operator.setName(app.getProperty("name", operator.getName()));
        List<Schema> inputs = new ArrayList<Schema>();
        for (int i = 0; app.getProperty("input" + i + ".schema") != null; i++) {
            inputs.add(parseSchema(app.getProperty("input" + i + ".schema")));
        }
        operator.setInputSchemas(inputs.toArray(new Schema[0]));
        for (String key : app.stringPropertyNames()) {
            if (key.startsWith("property.")) {
                setProperty(key.substring("property.".length()), app.getProperty(key));
            }
        }
        operator.setRuntimeEnvironment(this);
        operator.typecheck();
        for (int i = 0; i < inputs.size(); i++) {
            Stream s = new Stream(app.getProperty("input" + i + ".stream", "InputStream" + i), inputs.get(i), false);
            streams.put(s.name, s);
            inputStreams.add(s);
        }
        for (int i = 0; operator.getOutputSchema(i) != null; i++) {
            Stream s = new Stream(app.getProperty("output" + i + ".stream", "OutputStream" + i), operator.getOutputSchema(i), true);
            streams.put(s.name, s);
            outputStreams.add(s);
        }
        operator.init();
        running = true;
        startRunnables();
        try {
            operator.resume();
        } catch (Exception e) {
            throw new StreamBaseException("resume failed: " + e.getMessage(), e);
        }
    }

    void setProperty(String name, String value) throws StreamBaseException {
        for (Method m : operator.getClass().getMethods()) {
            if (m.getName().equals("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1)) && m.getParameterCount() == 1) {
                try {
                    if (isExpression(name)) {
                        expressions.put(m, value.trim());
                        Object v = evaluate(value.trim(), null);
                        value = v == null ? null : v.toString();
                    }
                    m.invoke(operator, value == null ? null : convert(value, m.getParameterTypes()[0]));
                    return;
                } catch (InvocationTargetException e) {
                    throw new StreamBaseException("property " + name + ": " + e.getCause(), e.getCause());
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    throw new StreamBaseException("property " + name + ": " + e, e);
                }
            }
        }
        throw new StreamBaseException("operator has no property " + name);
    }

    /** Whether the operator's BeanInfo (class name + "BeanInfo") describes the property as an expression. */
    private boolean isExpression(String name) {
        if (expressionNames == null) {
            expressionNames = new HashSet<String>();
            try {
                BeanInfo info = (BeanInfo) Class.forName(operator.getClass().getName() + "BeanInfo").getConstructor().newInstance();
                for (PropertyDescriptor d : info.getPropertyDescriptors()) {
                    if (d instanceof SBExpressionPropertyDescriptor) {
                        expressionNames.add(d.getName());
                    }
                }
            } catch (ReflectiveOperationException e) {
                // no BeanInfo: no expression properties
            }
        }
        return expressionNames.contains(name);
    }

    /**
     * Evaluates the expression (JEXL) with the tuple's fields as variables by name; a field's own name
     * gives its value. Without a tuple, an expression that reads a field is null.
     */
    static Object evaluate(String expression, Tuple tuple) throws TupleException {
        if (tuple != null && tuple.getSchema().hasField(expression)) {
            return tuple.getField(expression);
        }
        MapContext fields = new MapContext();
        for (int i = 0; tuple != null && i < tuple.getSchema().getFieldCount(); i++) {
            fields.set(tuple.getSchema().getField(i).getName(), tuple.getField(i));
        }
        try {
            return JEXL.createExpression(expression).evaluate(fields);
        } catch (JexlException e) {
            if (tuple == null && e instanceof JexlException.Variable) {
                return null;
            }
            throw new TupleException(expression + ": " + e.getMessage());
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(String value, Class<?> type) throws StreamBaseException {
        String v = value.trim();
        if (type == String.class) return value;
        if (type == int.class || type == Integer.class) return Integer.valueOf(v);
        if (type == long.class || type == Long.class) return Long.valueOf(v);
        if (type == double.class || type == Double.class) return Double.valueOf(v);
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(v);
        if (type.isEnum()) return Enum.valueOf((Class) type, v);
        if (type == Schema.class) return parseSchema(v);
        if (type == String[].class) return v.isEmpty() ? new String[0] : v.split("\\s*,\\s*");
        throw new StreamBaseException("cannot set a property of type " + type.getName());
    }

    /** Parses "name type, name type". */
    public static Schema parseSchema(String text) throws TupleException {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (String f : text.split(",")) {
            String[] nameType = f.trim().split("\\s+");
            if (nameType.length != 2) {
                throw new TupleException("bad field \"" + f.trim() + "\" in schema \"" + text + "\"");
            }
            try {
                fields.add(Schema.createField(DataType.valueOf(nameType[1].toUpperCase()), nameType[0]));
            } catch (IllegalArgumentException e) {
                throw new TupleException("unknown type " + nameType[1] + " in schema \"" + text + "\"");
            }
        }
        return new Schema(null, fields);
    }

    private void input(String line) {
        int port = 0;
        Matcher m = PORT_PREFIX.matcher(line);
        if (m.find()) {
            port = Integer.parseInt(m.group(1));
            line = line.substring(m.end());
        }
        try {
            if (port >= operator.getInputPortCount()) {
                throw new TupleException("no input port " + port);
            }
            if (!running) {
                throw new StreamBaseException("the operator is " + getOperatorStatus().toLowerCase() + "; input dropped");
            }
            Tuple tuple = parseTuple(operator.getRuntimeInputSchema(port), line);
            inputStreams.get(port).tuples.incrementAndGet();
            for (Map.Entry<Method, String> e : expressions.entrySet()) {
                Object v = evaluate(e.getValue(), tuple);
                Class<?> type = e.getKey().getParameterTypes()[0];
                e.getKey().invoke(operator, v != null && !type.isInstance(v) ? convert(v.toString(), type) : v);
            }
            operator.processTuple(port, tuple);
        } catch (StreamBaseException | ReflectiveOperationException | RuntimeException e) {
            System.err.println("error: " + e.getMessage());
        }
    }

    /** Parses comma-separated values in the schema's field order; null is null, strings may be quoted. */
    public static Tuple parseTuple(Schema schema, String line) throws TupleException {
        List<String> values = splitValues(line);
        if (values.size() != schema.getFieldCount()) {
            throw new TupleException("expected " + schema.getFieldCount() + " values (" + schema + "), got " + values.size());
        }
        Tuple t = schema.createTuple();
        for (int i = 0; i < values.size(); i++) {
            t.setField(i, parseValue(schema.getField(i).getDataType(), values.get(i)));
        }
        return t;
    }

    private static Object parseValue(DataType type, String value) throws TupleException {
        String v = value.trim();
        if (v.equals("null")) {
            return null;
        }
        String s = v.startsWith("\"") && v.endsWith("\"") && v.length() > 1
                ? v.substring(1, v.length() - 1).replace("\"\"", "\"") : v;
        try {
            switch (type) {
                case BOOL: return Boolean.valueOf(s);
                case INT: return Integer.valueOf(s);
                case LONG: return Long.valueOf(s);
                case DOUBLE: return Double.valueOf(s);
                case STRING: return s;
                case BLOB: return ByteArrayView.makeView(Base64.getDecoder().decode(s));
                case TIMESTAMP:
                    return new Timestamp(s.matches("-?\\d+") ? Long.parseLong(s) : new SimpleDateFormat(Timestamp.FORMAT).parse(s).getTime());
                default: throw new TupleException("cannot read a " + type + " value");
            }
        } catch (IllegalArgumentException | ParseException e) {
            throw new TupleException("bad " + type + " value " + v);
        }
    }

    private static List<String> splitValues(String line) {
        List<String> values = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                values.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        values.add(cur.toString());
        return values;
    }

    @Override
    public synchronized void registerRunnable(Operator op, Runnable runnable, boolean stopOnShutdown) {
        registered.add(runnable);
        runnables.add(null);
        startRunnables();
    }

    /** While running, starts each registered runnable that has not started or whose thread has ended. */
    synchronized void startRunnables() {
        for (int i = 0; running && i < registered.size(); i++) {
            if (runnables.get(i) == null || runnables.get(i).getState() == Thread.State.TERMINATED) {
                Thread t = new Thread(registered.get(i), operator.getName() + "-" + i);
                t.setDaemon(true);
                runnables.set(i, t);
                t.start();
            }
        }
    }

    /** After the operator's shutdown: waits for its runnables to end, then drops them (init registers its own again). */
    synchronized void forgetRunnables() {
        for (Thread t : runnables) {
            try {
                if (t != null) {
                    t.join(2000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        registered.clear();
        runnables.clear();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean awaitRunning() {
        String s;
        try {
            while ("SUSPENDED".equals(s = getOperatorStatus())) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return "RUNNING".equals(s);
    }

    @Override
    public void errorOutput(Operator op, String message) {
        synchronized (out) {
            out.println("error: " + message);
        }
    }

    @Override
    public Operator.SharedObjectManager getSharedObjectManager() {
        return sharedObjects;
    }

    @Override
    public String getContainerName() {
        return app.getProperty("container", "default");
    }

    @Override
    public ExecutorService createExecutor(int threads) {
        ExecutorService e = Executors.newFixedThreadPool(threads);
        executors.add(e);
        return e;
    }

    @Override
    public Object xxgetInternalServerInstance() {
        return this;
    }

    /** The admin commands on this server's state. */
    public ServerAdmin admin() {
        return admin;
    }

    Operator operator() {
        return operator;
    }

    Properties app() {
        return app;
    }

    Map<String, Stream> streams() {
        return streams;
    }

    ClientConnections clients() {
        return clients;
    }

    /** RUNNING lets the operator's threads and input run; SUSPENDED and SHUTDOWN stop them. */
    void setOperatorStatus(String status) {
        this.status = status;
        this.running = "RUNNING".equals(status);
    }

    @Override
    public StreamBaseURI getURI() {
        return new StreamBaseURI("localhost", getContainerName(), clients == null ? 0 : clients.getPort(), false,
                Collections.<String, String>emptyMap());
    }

    @Override
    public void output(Operator op, int port, Tuple tuple) throws StreamBaseException {
        synchronized (out) {
            out.println(port + ": " + tuple);
        }
        if (port < outputStreams.size()) {
            outputStreams.get(port).tuples.incrementAndGet();
            if (clients != null) {
                try {
                    clients.publish(outputStreams.get(port).name, tuple.clone());
                } catch (CloneNotSupportedException e) {
                    throw new StreamBaseException(e);
                }
            }
        }
    }

    /** The schema of a stream of this server, by name. */
    public StreamProperties getStreamProperties(String name) throws StreamBaseException {
        Stream s = streams.get(name);
        if (s == null) {
            throw new StreamBaseException("stream " + name + " does not exist in container " + getContainerName());
        }
        return new StreamProperties(getContainerName() + "." + name, s.schema);
    }

    /** The server's state now: its operator, streams, threads and memory. */
    public Snapshot snapshot() {
        long in = 0;
        long outCount = 0;
        List<StreamInfo> streamInfos = new ArrayList<StreamInfo>();
        for (Stream s : streams.values()) {
            streamInfos.add(new StreamInfo(s.name, s.output, s.tuples.get(), clients == null ? 0 : clients.subscribers(s.name)));
            in += s.output ? 0 : s.tuples.get();
            outCount += s.output ? s.tuples.get() : 0;
        }
        List<ThreadInfo> threadInfos = new ArrayList<ThreadInfo>();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        for (java.lang.management.ThreadInfo t : threads.getThreadInfo(threads.getAllThreadIds())) {
            if (t != null) {
                threadInfos.add(new ThreadInfo(t.getThreadName(), t.getThreadState().name(),
                        threads.getThreadCpuTime(t.getThreadId()), threads.getThreadUserTime(t.getThreadId())));
            }
        }
        Runtime rt = Runtime.getRuntime();
        return new Snapshot(System.currentTimeMillis(),
                Arrays.asList(new OperatorInfo(operator.getName(), operator.getClass().getName(), in, outCount, getOperatorStatus())),
                Arrays.asList(new ModuleInfo(getContainerName(), 1, in, outCount)), threadInfos, streamInfos,
                new SystemInfo(rt.freeMemory(), rt.totalMemory(), rt.maxMemory(), rt.availableProcessors(), threadInfos.size(),
                        System.currentTimeMillis() - startTime));
    }

    /** RUNNING, SUSPENDED or SHUTDOWN. */
    public String getOperatorStatus() {
        return finished.getCount() == 0 ? "SHUTDOWN" : status;
    }
}
