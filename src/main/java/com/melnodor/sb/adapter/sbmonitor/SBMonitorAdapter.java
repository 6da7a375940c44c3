package com.melnodor.sb.adapter.sbmonitor;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.sbmonitor.StatusSchemaHelper.StatusAction;
import com.melnodor.sb.adapter.sbmonitor.StatusSchemaHelper.StatusType;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.monitor.ModuleInfo;
import com.melnodor.sb.monitor.MonitorListener;
import com.melnodor.sb.monitor.OperatorInfo;
import com.melnodor.sb.monitor.Snapshot;
import com.melnodor.sb.monitor.StreamBaseMonitor;
import com.melnodor.sb.monitor.StreamInfo;
import com.melnodor.sb.monitor.ThreadInfo;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * The Monitor Adapter consumes StreamBase Server performance and profile statistics
 * and provides them as tuples to an EventFlow application.
 * The statistics are provided on different output streams:
 * <pre>
 *   Status
 *   OperatorInfo
 *   ModuleInfo
 *   ThreadInfo
 *   StreamInfo
 *   SystemInfo
 * </pre>
 * See {@link ModuleInfoSchemaHelper},
 * {@link OperatorInfoSchemaHelper},
 * {@link ThreadInfoSchemaHelper},
 * {@link StreamInfoSchemaHelper},
 * {@link SystemInfoSchemaHelper}, and
 * {@link StatusSchemaHelper} for a description of
 * each of the fields output on each stream.
 * <p>
 * The adapter can monitor the statistics of an external
 * StreamBase Server instance (using the <b>URI</b> and <b>Remote Connect</b>
 * properties) or monitor the StreamBase Server instance to which the adapter itself is connected.
 * <p>
 * The adapter has no input streams.  There is one output stream
 * defined by default, for status information.  You can enable up to five
 * additional monitoring output streams.  You can also set other properties,
 * such as the interval to wait before reconnecting to StreamBase Server if
 * the connection is lost.
 *
 * @see StatusSchemaHelper
 * @see ModuleInfoSchemaHelper
 * @see OperatorInfoSchemaHelper
 * @see ThreadInfoSchemaHelper
 * @see StreamInfoSchemaHelper
 * @see SystemInfoSchemaHelper
 */
public class SBMonitorAdapter extends InputAdapter implements Parameterizable, Runnable {

    public static final long serialVersionUID = 1290542829976L;

    private boolean enableOperatorInfo;
    private boolean enableModuleInfo;
    private boolean enableThreadInfo;
    private boolean enableStreamInfo;
    private boolean enableSystemInfo;
    private boolean remoteConnect;  // if this is not checked ignore the URI
    private String URI;
    private int reconnectInterval;

    // Internal variables to handle adapters
    private Logger logger;
    /**
     * Each port index is assigned only when its stream is enabled in typecheck(), so a disabled
     * stream keeps 0. snapshotReceived() reads an index only after checking the same enable flag.
     */
    private int operatorInfoPort = 0;
    private int moduleInfoPort = 0;
    private int threadInfoPort = 0;
    private int systemInfoPort = 0;
    private int streamInfoPort = 0;

    // Schemas for output streams
    private Schema statusSchema;
    private Schema operatorSchema;
    private Schema moduleSchema;
    private Schema threadSchema;
    private Schema systemSchema;
    private Schema streamSchema;

    // Reflection methods to get the local URI
    private Method getRuntimeEnvironmentMethod = null;
    private Method getURIMethod = null;

    // Description texts goes here
    private String displayName = "TIBCO StreamBase Monitor Input Adapter";
    private String shortName = "TIBCO StreamBase Monitor";

    private StreamBaseMonitor sbmonitorClient = null;
    /**
     * Starts true and is set false only by shutdown(). The listener then drops any snapshot that
     * still arrives.
     */
    private AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Constructor for the StreamBase Monitor input adapter.  Defaults to a local
     * connection to the StreamBase Server instance hosting the adapter, with an empty URI.
     * The default reconnect interval is 1 second.
     */
    public SBMonitorAdapter() {
        logger = getLogger();

        setPortHints(0, 5);
        setDisplayName(displayName);
        setShortDisplayName(shortName);
        setDisplayDescription("The Monitor Adapter consumes StreamBase Server performance" +
                              " and profile statistics and provides them as tuples to an" +
                              " EventFlow application.");
        // An empty URI passes typecheck() only while Remote Connect stays false.
        setURI("");
        setRemoteConnect(false);
        setReconnectInterval(1);
    }

    /**
     * Performs static checking of adapter configuration.  This includes checking local
     * and remote connections and parsing the URI, setting all the correct output schemas
     * and storing the indexes to each stream.
     *
     * @throws TypecheckException if something goes wrong.
     */
    @Override
    public void typecheck() throws TypecheckException {
        // A non-empty URI is parsed even when Remote Connect is off. An empty URI is an error only
        // for remote connections.
        if (!Util.isEmpty(getURI())) {
            try {
                new StreamBaseURI(getURI());
            } catch (URIException t) {
                logger.debug(getName(), t);
                throw new PropertyTypecheckException(this, "URI", t);
            }
        } else if (remoteConnect) {
            throw new PropertyTypecheckException(this, "URI", Msg.format("{0}: You must supply a URI for remote connections", new Object[]{getName()}));
        }

        // Set the output spec
        int portCount = 0;

        // Port 0 is always the status stream, which sendStatusTuple() relies on. The enabled
        // streams then take consecutive ports in the fixed order Operator, Module, Thread, Stream,
        // System. With only Module and System enabled, Module gets port 1 and System port 2.
        // init() and getPortCounts() repeat this order and must change with it.
        this.setOutputSchema(portCount++, StatusSchemaHelper.SCHEMA);

        if (getEnableOperator()) {
            this.setOutputSchema(portCount, OperatorInfoSchemaHelper.SCHEMA);
            operatorInfoPort = portCount++;
        }

        if (getEnableModule()) {
            this.setOutputSchema(portCount, ModuleInfoSchemaHelper.SCHEMA);
            moduleInfoPort = portCount++;
        }

        if (getEnableThread()) {
            this.setOutputSchema(portCount, ThreadInfoSchemaHelper.SCHEMA);
            threadInfoPort = portCount++;
        }

        if (getEnableStream()) {
            this.setOutputSchema(portCount, StreamInfoSchemaHelper.SCHEMA);
            streamInfoPort = portCount++;
        }

        if (getEnableSystem()) {
            this.setOutputSchema(portCount, SystemInfoSchemaHelper.SCHEMA);
            systemInfoPort = portCount++;
        }
    }

    /**
     * Returns the maximum number of output ports that are needed.
     *
     * @return Maximum number of output ports that are needed.
     * @throws TypecheckException if the maximum number of output ports cannot be determined
     */
    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        // One status port plus one port for each enabled monitoring option
        int portCount = 1;
        if (getEnableOperator()) {
            portCount++;
        }
        if (getEnableModule()) {
            portCount++;
        }
        if (getEnableThread()) {
            portCount++;
        }
        if (getEnableStream()) {
            portCount++;
        }
        if (getEnableSystem()) {
            portCount++;
        }

        // Must equal the number of ports typecheck() assigns. With Module and System enabled the
        // result is 0 inputs and 3 outputs.
        return new PortCounts(0, portCount);
    }

    /**
     * Convenience method for sending a Status tuple.
     *
     * @param type the type of the status message.
     * @param object the object to which the status message pertains.
     * @param action the action that occurred to the object.
     * @param message the descriptive message.
     */
    public void sendStatusTuple(StatusType type, String object, StatusAction action, String message) {
        Tuple t;
        try {
            // Failures are logged and the method returns, so a status problem never stops the
            // connection loop.
            t = StatusSchemaHelper.populateTuple(getOutputSchema(0).createTuple(), type, object, action, message);
        } catch (TupleException ex) {
            logger.debug(getName(), ex);
            logger.warn(getName() + ": Exception while creating status tuple", ex);
            return;
        }

        try {
            // Port 0 is the status stream fixed by typecheck().
            sendOutputAsync(0, t);
        } catch (StreamBaseException e) {
            logger.debug(getName(), e);
            logger.warn(getName() + ": Exception while sending status tuple", e);
        }
    }

    /* (non-Javadoc)
     * Registers the run() method as a runnable and stores the output schemas.
     */
    @Override
    public void init() throws StreamBaseException {
        super.init();

        registerRunnable(this, true);

        // If Operator has no getRuntimeEnvironment() method, the exception leaves both Method
        // fields null.
        try {
            // use reflection to find out if the local URI can be obtained without
            // using the system property; if these methods are missing the code
            // drops back to using the system property
            getRuntimeEnvironmentMethod = Operator.class.getMethod("getRuntimeEnvironment");
            Class<?>[] clazzArray = Operator.class.getClasses();
            for (Class<?> c : clazzArray) {
                // A nested class is named with '$' in its binary name, so this is the form
                // Class.getName() returns.
                if (c.getName().equals("com.melnodor.sb.operator.Operator$RuntimeEnvironment")) {
                    getURIMethod = c.getMethod("getURI");
                    break;
                }
            }
        } catch (Exception x) {
            logger.debug(Msg.format("{0}: Using streambase.uri system property", new Object[]{getName()}));
        }
        // getLocalURI() decides which path to use from getURIMethod alone, so both fields are
        // cleared together. This avoids calling one method without the other.
        if (getURIMethod == null) {
            // if one couldn't be found don't call the other.
            getRuntimeEnvironmentMethod = null;
        }

        // Store the schema of each output port, in the order set up by typecheck().
        int portCount = 0;
        // Must follow the same order as typecheck(), or a schema is read from the wrong port. Each
        // schema field stays null when its stream is disabled.
        this.statusSchema = this.getOutputSchema(portCount++);
        if (getEnableOperator()) this.operatorSchema = this.getOutputSchema(portCount++);
        if (getEnableModule()) this.moduleSchema = this.getOutputSchema(portCount++);
        if (getEnableThread()) this.threadSchema = this.getOutputSchema(portCount++);
        if (getEnableStream()) this.streamSchema = this.getOutputSchema(portCount++);
        if (getEnableSystem()) this.systemSchema = this.getOutputSchema(portCount++);
    }

    /* (non-Javadoc)
     * If the monitor is connected to a StreamBase Server instance, terminate it.
     */
    @Override
    public void shutdown() {
        running.set(false);
        if (sbmonitorClient != null) {
            try {
                // IllegalStateException from terminate() is ignored, so shutdown() always
                // completes.
                sbmonitorClient.terminate();
            } catch (IllegalStateException e) {}
        }
    }

    /**
     * Runnable that does the work of the Monitor adapter.
     * First it sends a status tuple indicating that the connection is being initialized.  Then, on a loop, it creates
     * a StreamBaseMonitor client object (calls run() on it loop).  When the StreamBaseMonitor loop disconnects, or if an exception
     * occurs, a status tuple is sent, the old client object is closed, the loop is paused for a time based on the
     * reconnect interval, and then the loop starts over again and a new client object is created.
     */
    @Override
    public void run() {
        String sbURI = null;

        sbURI = getURI();

        // check for if we should do a local connection
        if (!getRemoteConnect()) {
            // For a local connection the configured URI is replaced by this server's own URI.
            // getLocalURI() throws StreamBaseRuntimeException if that URI is empty, and the
            // exception is not caught in run().
            sbURI = getLocalURI();
        }

        if (shouldRun()) {
            sendStatusTuple(StatusType.CONNECTION, getName(), StatusAction.INITIALIZING, sbURI);
        }

        // sbmonitorClient is null at the top of every pass, because it is closed and cleared after
        // each run.
        while (shouldRun() && running.get()) { // Keep running until engine is shutdown
            if (sbmonitorClient == null) {
                sendStatusTuple(StatusType.CONNECTION, getName(), StatusAction.CONNECTING, sbURI);

                try {
                    sbmonitorClient = new StreamBaseMonitor(sbURI);
                } catch (StreamBaseException e) {
                    logger.debug(getName(), e);
                    sendStatusTuple(StatusType.CONNECTION, getName(), StatusAction.FAILED, sbURI + ": " + e.getMessage());
                    logger.warn(Msg.format("{0}: Could not connect to {1}", getName(), sbURI));
                    // Leaves the client null so the block below is skipped and the loop waits
                    // before retrying.
                    sbmonitorClient = null;
                }

                if (sbmonitorClient != null) {

                    // A client that is already closed gets no listener and no CONNECTED status. It
                    // is still closed and cleared below, and the loop retries.
                    if (!sbmonitorClient.isClosed()) {
                        // Operator detail is not requested
                        sbmonitorClient.enableOperatorDetail(false);

                        // Register the listener responsible for sending data to the output streams
                        sbmonitorClient.addMonitorListener(new StreamBaseMonitorAdapter());

                        sendStatusTuple(StatusType.CONNECTION, getName(), StatusAction.CONNECTED, sbURI);

                        try {
                            // this just loops on some polling monitoring objects.
                            sbmonitorClient.run();
                        } catch (Exception e) {
                            // On shutdown the method returns without closing the client here;
                            // shutdown() terminates it.
                            if (!shouldRun()) {
                                // stopping, so we expect this exception
                                return;
                            }

                            logger.debug(getName(), e);
                            logger.warn(Msg.format("{0}: Error trying to run monitor client on {1}", getName(), sbURI));
                        }

                        // DISCONNECTED is sent only for remote connections and only while the
                        // adapter is still meant to run.
                        if (shouldRun() && running.get() && getRemoteConnect()) {
                            // just don't send DISCONNECT for local connection
                            sendStatusTuple(StatusType.CONNECTION, getName(), StatusAction.DISCONNECTED, sbURI);
                        }
                    }

                    // Delete the client object; its run() has exited.
                    Util.close(sbmonitorClient);
                    // Clearing the field makes the next pass create a new client.
                    sbmonitorClient = null;
                }
            }

            long startTime = System.currentTimeMillis();
            // This wait runs after every pass of the outer loop, including a failed connect
            // attempt. It checks only shouldRun(); running is rechecked by the outer loop once the
            // wait ends.
            while (shouldRun()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) { }

                long timePassed = System.currentTimeMillis() - startTime;
                // The wait is checked in 100 ms steps, so it ends on the first check past the
                // interval. A 1-second interval ends after about 1.1 seconds. A zero or negative
                // interval ends after the first 100 ms sleep. reconnectInterval * 1000 is int
                // arithmetic, so an interval above 2147483 seconds wraps negative and behaves the
                // same way.
                if (timePassed > reconnectInterval * 1000) {
                    break;
                }
            }
        }
    }

    /**
     * This returns the local URI that the SBMonitorAdapter exists in.
     *
     * @return URI of the local SB Server Instance.
     * @throws StreamBaseRuntimeException if a URI cannot be determined to connect to the local instance.
     */
    private String getLocalURI() {
        String result = null;
        if (getURIMethod == null) {
            // just use this from the property setting
            result = Util.getSystemProperty("streambase.uri");
        } else {
            try {
                // The runtime environment is taken from this adapter instance, and its URI is then
                // read from that object.
                Object runtimeEnvironment = getRuntimeEnvironmentMethod.invoke(this);
                result = ((StreamBaseURI)getURIMethod.invoke(runtimeEnvironment)).toString();
            } catch (Exception e) {
                logger.debug(getName(), e);
            }
        }

        // An empty result arises when the system property is unset or the reflective calls failed;
        // the failure was only logged at debug level.
        if (Util.isEmpty(result)) {
                throw new StreamBaseRuntimeException(Msg.format("{0}: Internal error: this server's URI is unexpectedly empty", new Object[]{getName()}));
        }

        return result;
    }

    /**
     * This class is the listener of the StreamBaseMonitor client object.  Data is provided from the snapshots.
     */
    public class StreamBaseMonitorAdapter implements MonitorListener {
        /**
         * This is a callback from the StreamBaseMonitor client object's run() loop.  A snapshot of monitoring information is given
         * and this method is in charge of sending tuples from the data requested through the options.
         *
         * @param monSnap Monitor snapshot data.
         */
        public void snapshotReceived(Snapshot monSnap) {
            // Snapshots delivered after shutdown() produce no output.
            if (!running.get()) {
                return;
            }

            if (getEnableOperator())  {
                Iterator<OperatorInfo> iter = monSnap.operatorInfos();

                // The try/catch is per element, so one failed tuple does not stop the rest of the
                // snapshot.
                while (iter.hasNext()) {
                    try {
                        // Every tuple from one snapshot carries that snapshot's timestamp.
                        sendOutputAsync(operatorInfoPort, OperatorInfoSchemaHelper.createOperatorTuple(operatorSchema, monSnap.getTimestamp(), iter.next()));
                    } catch (TupleException e) {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending operator info", getName()), e);
                    } catch (StreamBaseException e) {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending operator info", getName()), e);
                    }
                }
            }

            if (getEnableModule())  {
                Iterator<ModuleInfo> iter = monSnap.moduleInfos();

                while (iter.hasNext()) {
                    try {
                        sendOutputAsync(moduleInfoPort, ModuleInfoSchemaHelper.createModuleTuple(moduleSchema, monSnap.getTimestamp(), iter.next()));
                    } catch (TupleException e) {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending module info", getName()), e);
                    } catch (StreamBaseException e) {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending module info", getName()), e);
                    }
                }
            }

            if (getEnableThread())  {
                Iterator<ThreadInfo> iter = monSnap.threadInfos();

                while (iter.hasNext()) {
                    try {
                        sendOutputAsync(threadInfoPort, ThreadInfoSchemaHelper.createThreadTuple(threadSchema, monSnap.getTimestamp(), iter.next()));
                    } catch (TupleException e) {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending thread info", getName()), e);
                    } catch (StreamBaseException e) {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending thread info", getName()), e);
                    }
                }
            }

            if (getEnableStream())  {
                Iterator<StreamInfo> iter = monSnap.streamInfos();

                while (iter.hasNext()) {
                    try {
                        sendOutputAsync(streamInfoPort, StreamInfoSchemaHelper.createStreamTuple(streamSchema, monSnap.getTimestamp(), iter.next()));
                    } catch (TupleException e) {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending stream info", getName()), e);
                    } catch (StreamBaseException e) {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending stream info", getName()), e);
                    }
                }
            }

            if (getEnableSystem())  {
                try {
                    // The system stream gets exactly one tuple per snapshot, unlike the per-item
                    // streams above.
                    sendOutputAsync(systemInfoPort, SystemInfoSchemaHelper.createSystemTuple(systemSchema, monSnap.getTimestamp(), monSnap.getSystemInfo()));
                } catch (TupleException e) {
                    logger.debug(getName(), e);
                    logger.error(Msg.format("{0}: Unexpected error sending system info", getName()), e);
                } catch (StreamBaseException e) {
                    logger.debug(getName(), e);
                    logger.error(Msg.format("{0}: Unexpected error sending system info", getName()), e);
                }
            }
        }
    }

    // ###############################################
    // Setter and getter methods for the UI to use.
    // ###############################################

    /**
     * Set the URI of a remote StreamBase Server to monitor.  Only valid if <B>Remote Connect</B> is set
     * to <B>true</B>.
     *
     * @param URI as a string.
     * @see #setRemoteConnect
     * @see #shouldEnableURI
     */
    public void setURI(String URI) {
        this.URI = URI;
    }

    /**
     * Returns the URI of the remote StreamBase Server to monitor.  Is meaningless if <B>Remote Connect</B>
     * is false (which it is by default).
     *
     * @return the URI string
     */
    public String getURI() {
        return this.URI;
    }

    /**
     * Whether the URI property is enabled.  Returns true if <B>Remote Connect</B> is checked.
     *
     * @return true if the URI property is enabled, false otherwise
     */
    public boolean shouldEnableURI() {
        // The URI property follows Remote Connect. In a local connection run() ignores the URI,
        // although typecheck() still parses it if it is set.
        return this.remoteConnect;
    }

    /**
     * Sets whether this adapter should connect remotely to a StreamBase Server.
     * If false, this adapter will connect locally to the same instance it is hosted in.
     *
     * @param b true if to connect remotely, false otherwise
     */
    public void setRemoteConnect(boolean b) {
        this.remoteConnect = b;
    }

    /**
     * Returns whether this adapter is (was) configured to connect remotely.
     *
     * @return true if the adapter is set to connect remotely, false otherwise
     */
    public boolean getRemoteConnect() {
        return this.remoteConnect;
    }

    /**
     * The number of seconds to wait to reconnect to the StreamBase Server
     * if the connection is lost.
     * <p>
     * Default value is 1
     *
     * @param interval time to wait to reconnect to StreamBase Server
     */
    public void setReconnectInterval(int interval) {
        // No range check is done here. The value is in seconds, and values of 0 or below give
        // about a 100 ms wait between connection attempts.
        this.reconnectInterval = interval;
    }

    /**
     * Returns the value set by setReconnectInterval().
     *
     * @return int representing the number of seconds to wait to reconnect to the StreamBase Server
     */
    public int getReconnectInterval() {
        return this.reconnectInterval;
    }

    /**
     * Sets whether the adapter will provide operator statistics.
     *
     * @param b true if this should be enabled, false otherwise
     */
    public void setEnableOperator(boolean b) {
        this.enableOperatorInfo = b;
    }

    /**
     * Returns whether the adapter will provide operator statistics set by setEnableOperator().
     *
     * @return true if operator monitoring should be enabled on the server
     */
    public boolean getEnableOperator() {
        return this.enableOperatorInfo;
    }

    /**
     * Sets whether the adapter will provide module statistics.
     *
     * @param b true if this should be enabled, false otherwise
     */
    public void setEnableModule(boolean b) {
        this.enableModuleInfo = b;
    }

    /**
     * Returns whether the adapter will provide module statistics set by setEnableModule().
     *
     * @return true if module monitoring should be enabled on the server
     */
    public boolean getEnableModule() {
        return this.enableModuleInfo;
    }

    /**
     * Sets whether the adapter will provide thread statistics.
     *
     * @param b true if this should be enabled, false otherwise
     */
    public void setEnableThread(boolean b) {
        this.enableThreadInfo = b;
    }

    /**
     * Returns whether the adapter will provide thread statistics set by setEnableThread().
     *
     * @return true if thread monitoring should be enabled on the server
     */
    public boolean getEnableThread() {
        return this.enableThreadInfo;
    }

    /**
     * Sets whether the adapter will provide stream statistics.
     *
     * @param b true if this should be enabled, false otherwise
     */
    public void setEnableStream(boolean b) {
        this.enableStreamInfo = b;
    }

    /**
     * Returns whether the adapter will provide stream statistics set by setEnableStream().
     *
     * @return true if stream monitoring should be enabled on the server
     */
    public boolean getEnableStream() {
        return this.enableStreamInfo;
    }

    /**
     * Sets whether the adapter will provide system statistics.
     *
     * @param b true if this should be enabled, false otherwise
     */
    public void setEnableSystem(boolean b) {
        this.enableSystemInfo = b;
    }

    /**
     * Returns whether the adapter will provide system statistics set by setEnableSystem().
     *
     * @return true if system monitoring should be enabled on the server
     */
    public boolean getEnableSystem() {
        return this.enableSystemInfo;
    }
}
