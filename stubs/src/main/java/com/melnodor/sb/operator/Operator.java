// Stand-in for the server API's operator base class: port counts, input and output schemas, the
// typecheck/init/processTuple/shutdown lifecycle and output. The host stand-in
// (com.melnodor.sb.sbd.StreamBaseServer) joins an operator through setRuntimeEnvironment and
// setInputSchemas, and receives its output through its RuntimeEnvironment.
package com.melnodor.sb.operator;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.util.Location;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Operator {

    public enum IconKind {
        CANVAS_OVERLAY_ICON, PALETTE_ICON_LARGE, PALETTE_ICON_SMALL
    }

    /** A typecheck failure caused by the value of one of the operator's properties. */
    public static class PropertyTypecheckException extends TypecheckException {
        private static final long serialVersionUID = 1L;

        public PropertyTypecheckException(Operator op, String property, String message) {
            // This stub ignores op, and the message names only the property.
            super("property " + property + ": " + message);
        }

        public PropertyTypecheckException(Operator op, String property, Throwable cause) {
            super("property " + property + ": " + cause.getMessage(), cause);
        }
    }

    public enum LogLevel {
        ERROR, WARN, INFO, DEBUG, TRACE
    }

    /**
     * What the host gives an operator: where its output and error output go, the objects its
     * operators share, the threads it runs for the operator, and whether the operator is running.
     */
    public interface RuntimeEnvironment {
        void output(Operator op, int port, Tuple tuple) throws StreamBaseException;

        void errorOutput(Operator op, String message);

        SharedObjectManager getSharedObjectManager();

        void registerRunnable(Operator op, Runnable runnable, boolean stopOnShutdown);

        boolean isRunning();

        /** Whether the operator's threads go on: while it is suspended, this waits for its resume or shutdown. */
        boolean awaitRunning();

        /** The name of the container the operator runs in. */
        String getContainerName();

        /** The URI at which clients reach the server. */
        StreamBaseURI getURI();

        /** A pool of worker threads for the operator; the host shuts it down with the operator. */
        ExecutorService createExecutor(int threads);

        /** The host itself (com.melnodor.sb.sbd.StreamBaseServer). */
        Object xxgetInternalServerInstance();
    }

    /** Objects shared by the operators of one server, by key. */
    public static class SharedObjectManager {
        private final Map<String, Object> objects = new HashMap<String, Object>();

        public synchronized Object getSharedObject(String key) {
            return objects.get(key);
        }

        public synchronized void registerSharedObject(String key, Object object) {
            objects.put(key, object);
        }

        /** Called by the host at shutdown: closes the shared objects that are AutoCloseable. */
        public synchronized void shutdown() throws Exception {
            for (Object o : objects.values()) {
                if (o instanceof AutoCloseable) {
                    ((AutoCloseable) o).close();
                }
            }
            objects.clear();
        }
    }

    private String name = getClass().getSimpleName();
    private String displayName;
    private String shortDisplayName;
    private String displayDescription;
    private CaptureTransformStrategy captureStrategy = CaptureTransformStrategy.FLATTEN;
    private int inputPortHint;
    private int outputPortHint;
    private boolean reuseTuple;
    private Schema[] inputSchemas = new Schema[0];
    private final Map<Integer, Schema> outputSchemas = new HashMap<Integer, Schema>();
    private RuntimeEnvironment runtimeEnvironment;
    private final Lock moduleLock = new ReentrantLock();

    public abstract void typecheck() throws TypecheckException;

    public void init() throws StreamBaseException {
    }

    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
    }

    public void shutdown() {
    }

    public void resume() throws Exception {
    }

    public void suspend() throws Exception {
    }

    /** Whether the operator's threads go on: false once it is shut down; while it is suspended, this waits. */
    public boolean shouldRun() {
        return runtimeEnvironment != null && runtimeEnvironment.awaitRunning();
    }

    /** Whether the operator is started and not suspended or shut down. */
    public boolean isRunning() {
        return runtimeEnvironment != null && runtimeEnvironment.isRunning();
    }

    /** The host runs the runnable on a thread of its own once the operator is started. */
    public void registerRunnable(Runnable runnable, boolean stopOnShutdown) throws StreamBaseException {
        runtimeEnvironment.registerRunnable(this, runnable, stopOnShutdown);
    }

    public Schema[] getProposedInputSchemas(String name) {
        return null;
    }

    public void postShutdown() {
    }

    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(inputPortHint, outputPortHint);
    }

    public boolean isPassthruOperator() {
        return false;
    }

    public boolean getReuseTuple() {
        return reuseTuple;
    }

    public URL getIconResource(IconKind kind) {
        return null;
    }

    /** The host's hook: the environment the operator's output goes to. */
    public void setRuntimeEnvironment(RuntimeEnvironment runtimeEnvironment) {
        this.runtimeEnvironment = runtimeEnvironment;
    }

    /** The host's hook: the schemas of the operator's input ports, one a port. */
    public void setInputSchemas(Schema[] schemas) {
        this.inputSchemas = schemas.clone();
    }

    public RuntimeEnvironment getRuntimeEnvironment() {
        return runtimeEnvironment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The lock of the operator's module, shared by its threads. */
    public Lock getLock() {
        return moduleLock;
    }

    /** Whether the operator runs in a server (false while a design tool typechecks it). */
    public boolean isRuntime() {
        return runtimeEnvironment != null;
    }

    public String getStateAsString() {
        return isRunning() ? "STARTED" : "STOPPED";
    }

    /** The operator's path in the server: container and name. */
    public String getPath() {
        return getFullyQualifiedName();
    }

    /** The name of the host's container and the operator's, separated by a dot. */
    public String getFullyQualifiedName() {
        return (runtimeEnvironment == null ? "default" : runtimeEnvironment.getContainerName()) + "." + name;
    }

    public CaptureTransformStrategy getCaptureStrategy() {
        return captureStrategy;
    }

    public void setCaptureStrategy(CaptureTransformStrategy captureStrategy) {
        this.captureStrategy = captureStrategy;
    }

    public Location getLocation() {
        return new Location(name);
    }

    public Logger getLogger() {
        return LoggerFactory.getLogger(getClass().getName() + "." + name);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDisplayDescription(String displayDescription) {
        this.displayDescription = displayDescription;
    }

    public void setShortDisplayName(String shortDisplayName) {
        this.shortDisplayName = shortDisplayName;
    }

    public void setPortHints(int inputPorts, int outputPorts) {
        this.inputPortHint = inputPorts;
        this.outputPortHint = outputPorts;
    }

    public void setReuseTuple(boolean reuseTuple) {
        this.reuseTuple = reuseTuple;
    }

    public int getInputPortCount() {
        return inputSchemas.length;
    }

    public void requireInputPortCount(int count) throws TypecheckException {
        if (inputSchemas.length != count) {
            throw new TypecheckException(getLocation(), "expected " + count + " input ports, got " + inputSchemas.length);
        }
    }

    public Schema getInputSchema(int port) {
        return inputSchemas[port];
    }

    public Schema getTypecheckInputSchema(int port) {
        return inputSchemas[port];
    }

    public Schema getRuntimeInputSchema(int port) {
        return inputSchemas[port];
    }

    /** Sets the schema of an output port; returns it. */
    public Schema setOutputSchema(int port, Schema schema) throws TypecheckException {
        outputSchemas.put(port, schema);
        return schema;
    }

    public Schema getOutputSchema(int port) {
        return outputSchemas.get(port);
    }

    public Schema getTypecheckOutputSchema(int port) {
        return outputSchemas.get(port);
    }

    public Schema getRuntimeOutputSchema(int port) {
        return outputSchemas.get(port);
    }

    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        runtimeEnvironment.output(this, port, tuple);
    }

    /** Output from a thread of the operator's own; the host delivers it as it comes. */
    public void sendOutputAsync(int port, Tuple tuple) throws StreamBaseException {
        sendOutput(port, tuple);
    }

    public void sendErrorOutput(Throwable error) {
        runtimeEnvironment.errorOutput(this, String.valueOf(error.getMessage()));
    }

    /** Error output for an input tuple (port -1: none). */
    public void sendErrorOutput(Throwable error, int port, Tuple tuple) {
        runtimeEnvironment.errorOutput(this, error.getMessage() + (tuple == null ? "" : " (input " + port + ": " + tuple + ")"));
    }
}
