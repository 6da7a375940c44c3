/*
 * Routes tuples arriving on input port 0 to other cluster nodes through a high-availability router
 * chosen by routerPolicy, and emits on output port 0 the tuples that other nodes route to this
 * one. typecheck fixes the port layout and schemas, and init registers the operator in a static
 * name map and creates the router objects. processTuple looks up the router for each tuple and
 * sends it either in the caller or through an @Asynchronous method. The nested router classes find
 * the operator again by name when a request arrives. With queueTuples on, failed sends are stored
 * as QueuedTuple objects per target, reported on an optional status port and flushed through an
 * optional control port.
 */
package com.melnodor.sb.operator.router;

import com.kabira.ktvm.transaction.DeadlockError;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Asynchronous;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.DataType;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.mappers.MurmurHash3;
import com.tibco.ep.dtm.ha.routing.RequestType;
import com.tibco.ep.dtm.ha.routing.Router;
import com.tibco.ep.dtm.ha.routing.RouterUnavailableHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream processing module that routes tuples to remote nodes over the
 * StreamBase cluster. The module provides a number of different <i>router
 * policies</i> that control how incoming tuples are routed to other nodes.
 */
public class RouterOperator extends Operator implements Parameterizable {
	
    /**
     * Set from the Operator base's getLogger in the constructor and handed out by getRouterLogger;
     * routeTupleLogError calls getLogger() again instead of using this field.
     */
    private Logger logger;
    /**
     * Read once when the class loads; handlePartitionedRoutingFailure passes it as the host name
     * when a tuple is delivered on this node instead of on the refused target.
     */
    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");

    /** Policies for routing input tuples to other nodes in the cluster. */
    public enum routerPolicyEnum
    {
        /**
         * Sequentially distributes requests across the partitions of the availability zone,
         * using a <code>RoundRobinRouter</code>.
         */
        ROUND_ROBIN("Round Robin"),
        /**
         * Uses the hash value of the selected input fields to distribute requests
         * across the partitions of the availability zone, using a
         * <code>HashRouter</code>.
         */
        HASH("Hash"),
        /**
         * Broadcast to all data nodes defined within the cluster.
         */
        BROADCAST("Broadcast"),
        /** Route to the node named by the input field. */
        CUSTOM_NODE("Custom Node"),
        /** Route to the partition named by the input field. */
        CUSTOM_PARTITION("Custom Partition"),
        /**
         * Sequentially distributes requests using a separate <code>RoundRobinRouter</code> for each
         * availability zone. The zone is named by the <b>input zone</b> field of the tuple.
         */
        CUSTOM_ROUND_ROBIN("Custom Round Robin"),
        /**
         * Uses the hash value of the selected input fields to distribute requests
         * across the partitions of the availability zone named by the input zone field,
         * using a separate <code>HashRouter</code> for each availability zone.
         */
        CUSTOM_HASH("Custom Hash");

        /**
         * Display text for each constant; toString returns it, so ROUND_ROBIN prints as "Round
         * Robin" rather than as its constant name.
         */
        private final String rep;
        routerPolicyEnum(String s) { rep = s; }
        @Override
        public String toString() { return rep; }
    }
    public enum requestTypeEnum
    {
        /**
         * Send request to another node and wait for response.
         */
        SYNCHRONOUS("Synchronous"),
        /** Asynchronous implementation tuple routing. */
        ASYNCHRONOUS("Asynchronous");
        private final String rep;
        requestTypeEnum(String s) { rep = s; }
        @Override
        public String toString() { return rep; }
    }

    /**
     * Applied by queueTuple once a target's queue already holds queueDepth tuples; both choices
     * count a discard and emit QUEUE_FULL on the status port.
     */
    enum queueDepthPolicyEnum
    {
        /**
         * Discard the oldest queued tuple and queue the new one.
         */
        REPLACE_OLD("Replace Old"),
        /**
         * Discard the current request, never queue.
         */
        DISCARD_NEW("Discard New");
        private final String rep;
        queueDepthPolicyEnum(String s) { rep = s; }
        @Override
        public String toString() { return rep; }
    }

    private static final long serialVersionUID = 1470966862702L;
    /**
     * Recounted in typecheck as 1, plus 1 when the queue control port is enabled; the control port
     * index is then inputPorts - 1.
     */
    private int inputPorts = 1;
    private static final int _INPUT_PORT_INDEX = 0;
    /**
     * Set in typecheck from the typecheck schema and again in init from the runtime schema.
     * serializeTuple, createTuple, hashInputFields and sendOutput all use it, so a payload must be
     * decoded with the same schema it was encoded with.
     */
    private Schema inputPortSchema;
    /**
     * Empty means no host field; otherwise typecheck appends a STRING field of this name to output
     * port 0 and sendOutput fills it with the name of the node the tuple came from.
     */
    private String outputHostField;

    // Router policy
    private routerPolicyEnum routerPolicy;
    /**
     * Left unset by the constructor; processTuple compares it only against SYNCHRONOUS.
     */
    private requestTypeEnum requestType;
    /**
     * Read only for ROUND_ROBIN and HASH, by validation, router creation, unregistering and
     * shutdown; the custom hash and round-robin policies take the zone from each tuple through
     * inputZoneName.
     */
    private String availabilityZone;

    /**
     * Recounted in typecheck as 1 plus one for each enabled status or completion port; init sizes
     * outputSchemas from it.
     */
    private int outputPorts = 1;
    private static final int _OUTPUT_PORT_INDEX = 0;

    // Fields used for partition selection
    private String inputFieldNames[];

    // Availability zone input field name for custom round robin and custom hash policies
    private String inputZoneName;
    // Fields used in processing queued tuples
    private boolean queueTuples;
    /**
     * Zero means no limit; otherwise queueTuple treats a target as full once it holds this many
     * tuples, e.g. with depth 3 and 3 already queued the next tuple is handled by
     * queueDepthPolicy.
     */
    private int queueDepth;
    /**
     * Left unset by the constructor; only read when queueDepth is non-zero and the queue is full.
     */
    private queueDepthPolicyEnum queueDepthPolicy;
    private boolean enableQueueStatusPort;

    // Queue status port
    private int queueStatusPortIndex = -1;
    /**
     * The status port schema is Status (STRING), Target (STRING) and Tuple, a tuple field carrying
     * the input schema.
     */
    private static final String STATUS_PORT_STATUS_FIELD_NAME = "Status";
    private static final String STATUS_PORT_TARGET_FIELD_NAME = "Target";
    private static final String STATUS_PORT_TUPLE_FIELD_NAME = "Tuple";
    /**
     * QUEUE_FULL and QUEUE_FLUSHED are sent once per affected tuple; QUEUE_DRAINED is sent once
     * per target after a flush, with a null tuple.
     */
    private static final String STATUS_QUEUE_FULL = "QUEUE_FULL";
    private static final String STATUS_QUEUE_FLUSHED = "QUEUE_FLUSHED";
    static final String STATUS_QUEUE_DRAINED = "QUEUE_DRAINED";

    // Queue control port
    private boolean enableQueueControlPort;
    private Schema controlPortSchema;
    /**
     * -1 until typecheck enables the control port; processTuple asserts that any tuple not on port
     * 0 arrived on this index.
     */
    private int queueControlPortIndex = -1;
    /**
     * Both the Command and the Target field must be present in the control port schema or
     * typecheck fails.
     */
    private static final String CONTROL_PORT_COMMAND_FIELD_NAME = "Command";
    private static final String CONTROL_PORT_TARGET_FIELD_NAME = "Target";
    static final String COMMAND_QUEUE_FLUSH = "QUEUE_FLUSH";

    // Completion port
    private boolean enableCompletionPort;
    /**
     * Set by typecheck to the next free output index: 1 when the status port is off, 2 when both
     * status and completion ports are on.
     */
    private int completionPortIndex = -1;
    private static final String COMPLETION_PORT_TUPLE_FIELD_NAME = "Tuple";

    private String displayName = "Distributed Router";

    /** The schemas for each output port. */
    private Schema outputSchemas[];
    // The unique name of this router, based on the operator path.
    private String routerName;
    /**
     * Shared by every operator instance in the JVM and keyed by operator path; only the
     * synchronized static methods read or write it, and a re-initialized operator overwrites its
     * old entry.
     */
    private static Map<String, RouterOperator> m_routers = new HashMap<String, RouterOperator>();
    /**
     * Created fresh in init and exposed to the router objects through getStats; the routing,
     * queuing, discard and flush paths update its counters directly.
     */
    private Router.Stats stats;

    // Schemas used to hash values of the selected fields from the input schema.
    private Schema hashSchema = null;
    /**
     * Built in init only for HASH and CUSTOM_HASH; copies the selected fields of an input tuple
     * into a hashSchema tuple so hashInputFields hashes just those values.
     */
    private TupleCopier input2hash = null;

    /**
     * Prefix for icon resources; getIconResource appends a size and ".png", e.g.
     * "DistributedRouter-16x16.png".
     */
    static final String CUSTOM_ICON_NAME = "DistributedRouter-";
    // The size of the canvas overlay icon
    static final String CANVAS_OVERLAY_SIZE = "48x48";
    // The size of the palette icon when the palette is using large icons
    static final String PALETTE_ICON_LARGE_SIZE = "32x32";
    // The size of the palette icon when the palette is using small icons
    static final String PALETTE_ICON_SMALL_SIZE = "16x16";

    // The separator string used to hide complexity in naming router names for operators
    // using custom availability zones
    static final String OPERATOR_ROUTER_SEPARATOR = "..";
    // Monotonically increasing tuple identifier.
    private long sequenceId = 0;

    /**
     * Registration of the router is deferred until the module is initialized.
     */
    public RouterOperator()
    {
        // routerName and stats stay null until init; shutdown and unRegisterRouterTx test
        // routerName for null before acting.
        logger = getLogger();
        routerName = null;
        stats = null;

        setPortHints(inputPorts, outputPorts);

        setDisplayName(displayName);
        setShortDisplayName("Distributed Router");
        setDisplayDescription("TIBCO StreamBase Distributed Router Operator");

        // Defaults are the "default-cluster-wide-availability-zone" zone, no input fields, no host
        // field, round robin, no queuing and no optional ports. requestType, queueDepthPolicy and
        // inputZoneName are given no value here and remain null until set.
        setAvailabilityZone("default-cluster-wide-availability-zone");
        setInputFieldNames(new String[0]);
        setOutputHostField("");
        setRouterPolicy(routerPolicyEnum.ROUND_ROBIN);
        setQueueTuples(false);
        setQueueDepth(0);
        setEnableQueueStatusPort(false);
        setEnableCompletionPort(false);
        setEnableQueueControlPort(false);
    }

    /**
     * Keyed by routerName, so init must assign routerName before calling this.
     */
    private static synchronized void setRouter(RouterOperator routerOperator)
    {
        m_routers.put(routerOperator.routerName, routerOperator);
    }

    /**
     * Returns the registered operator only while it is running. Otherwise it logs at debug level
     * and throws DeadlockError naming the state, "NOT_INITIALIZED" when nothing is registered; the
     * router classes use this lookup for getStats and sendRequestAsync.
     */
    static synchronized RouterOperator getRouter(String routerName)
    {
        RouterOperator routerOperator = m_routers.get(routerName);
        if ((routerOperator != null) && (routerOperator.isRunning()))
            return routerOperator;

        String state = (routerOperator == null ? "NOT_INITIALIZED" : routerOperator.getStateAsString());
        Logger staticLogger = LoggerFactory.getLogger(RouterOperator.class);
        staticLogger.debug("Router {} in state {} not available on this node", routerName, state);
        throw new DeadlockError("Could not find " + routerName + " (state = " + state + ") on this node.");
    }

    /**
     * Same lookup as getRouter, used by processRequest when a request arrives, but a missing
     * operator raises ResourceUnavailableException with ROUTER_DOES_NOT_EXIST and a stopped one
     * with ROUTER_STOPPED, the codes that handlePartitionedRoutingFailure and sendCustomNode
     * branch on.
     */
    static synchronized RouterOperator getAndCheckRouter(String routerName)
    {
        RouterOperator routerOperator = m_routers.get(routerName);
        if ((routerOperator != null) && (routerOperator.isRunning())) {
            return routerOperator;
        }

        RouterUnavailableHelper.Code code;
        if (routerOperator == null) {
            code = RouterUnavailableHelper.Code.ROUTER_DOES_NOT_EXIST;
        }
        else {
            code = RouterUnavailableHelper.Code.ROUTER_STOPPED;
        }

        // The message is built by RouterUnavailableHelper from the router name, this node's name
        // and the chosen code.
        throw new ResourceUnavailableException(RouterUnavailableHelper.getRouterUnavailableMessage(routerName, System.getProperty("com.kabira.platform.node.name"), code));
    }

    /**
     * Ensure that the availability zone name is specified.
     *
     * @throws TypecheckException if the availability zone is not specified or doesn't exist on the cluster.
     */
    private void validateAvailabilityZone() throws TypecheckException
    {
        // Outside runtime only an empty zone name is rejected; whether the zone exists is checked
        // only when running.
        if (!isRuntime()) {
            if (availabilityZone.length() == 0) {
                throw new PropertyTypecheckException(this, "availabilityZone", Msg.format("{0}: availability zone cannot be zero length", getName()));
            }
            return;
        }

        boolean found = false;

        // AvailabilityZone.exists is called inside a transaction: the caller's when one is active,
        // otherwise a new one.
        if (Transaction.isActive()) {
            found = AvailabilityZone.exists(availabilityZone);
        }
        else {
            // run() takes no arguments, so the anonymous Transaction carries the zone name in a
            // field; doWork stores it, execute() runs run(), and the result is read back from the
            // found field.
            found = new Transaction("RouterOperator.validateAvailabilityZone") {
                private String availabilityZone;
                private boolean found = false;

                protected void run()
                {
                    found = AvailabilityZone.exists(availabilityZone);
                }

                boolean doWork(String availabilityZone)
                {
                    this.availabilityZone = availabilityZone;
                    execute();
                    return found;
                }
            }.doWork(availabilityZone);
        }

        if (!found) {
            throw new PropertyTypecheckException(this, "availabilityZone", Msg.format("{0}: availability zone {1} does not exist", getName(), availabilityZone));
        }
    }

    /**
     * Ensure the required input fields are specified and present in the input schema.
     *
     * @param maxFields the maximum number of fields allowed
     * @throws TypecheckException if any of the selected fields not found in the input schema.
     */
    private void validateInputFields(int maxFields) throws TypecheckException
    {

        // At least one field is required; maxFields caps the count when positive (1 for
        // CUSTOM_NODE and CUSTOM_PARTITION, where only field 0 is read) and 0 means no cap.
        if (inputFieldNames.length < 1) {
            throw new PropertyTypecheckException(this, "inputFieldNames", Msg.format("{0}: at least one input field name must be specified", getName()));
        }

        if (maxFields > 0 && inputFieldNames.length > maxFields) {
            throw new PropertyTypecheckException(this, "inputFieldNames", Msg.format("{0}: only {1} input field name(s) must be present", getName(), maxFields));
        }

        for (String fieldName : inputFieldNames) {
            boolean found = false;

            // A tuple-typed field is matched only through its nested fields, one level deep; any
            // other field is matched by its own name. A TupleException while reading nested fields
            // just leaves that field without a match.
            for (Schema.Field inputField : inputPortSchema.getFields()) {
                if (inputField.getDataType().equals(DataType.TUPLE)) {
                    try {
                        for (Schema.Field nestedField : inputField.getNestedFields()) {
                            if (nestedField.getName().equals(fieldName)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    catch (TupleException ex) {
                        // Ignored
                    }
                }
                else if (inputField.getName().equals(fieldName)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new PropertyTypecheckException(this, "inputFieldNames", Msg.format("{0}: field \"{1}\" is not in the input schema", getName(), fieldName));
            }
        }
    }

    /** Validates the input zone for Custom Hash and Custom Round Robin. */
    private void validateInputZone() throws TypecheckException
    {
        // Same search as validateInputFields, for the single field named by inputZoneName, which
        // getInputZone later reads with getString.
        boolean found = false;

        for (Schema.Field inputField : inputPortSchema.getFields()) {
            if (inputField.getDataType().equals(DataType.TUPLE)) {
                try {
                    for (Schema.Field nestedField : inputField.getNestedFields()) {
                        if (nestedField.getName().equals(inputZoneName)) {
                            found = true;
                            break;
                        }
                    }
                }
                catch (TupleException ex) {
                    // Ignored
                }
            }
            else if (inputField.getName().equals(inputZoneName)) {
                found = true;
                break;
            }
        }

        if (!found) {
            throw new PropertyTypecheckException(this, "inputZoneName", Msg.format("{0}: field \"{1}\" is not in the input schema", getName(), inputZoneName));
        }
    }

    /**
     * Counts the ports, checks the properties the chosen policy needs and sets every output
     * schema; init later reads the outputPorts count and the port indices left here.
     */
    @Override
    public void typecheck() throws TypecheckException
    {

        setCaptureStrategy(CaptureTransformStrategy.NEST);

        // Validate the optional input port
        inputPorts = 1;
        // The control port comes after data port 0, so enabling it gives two input ports with the
        // control port at index 1.
        if (enableQueueControlPort) {
            inputPorts++;
        }
        requireInputPortCount(inputPorts);
        // Port 0's schema feeds the field and zone checks below and the output schema built after
        // them.
        inputPortSchema = getTypecheckInputSchema(_INPUT_PORT_INDEX);

        // Validate the availability zone policy
        switch (routerPolicy) {
        case ROUND_ROBIN:
            validateAvailabilityZone();
            break;
        // HASH needs an existing zone and at least one hash field, with no upper limit.
        case HASH:
            validateAvailabilityZone();
            validateInputFields(0);
            break;
        // Custom node and custom partition read exactly one field, the target name, from each
        // tuple.
        case CUSTOM_NODE:
            validateInputFields(1);
            break;
        case CUSTOM_PARTITION:
            validateInputFields(1);
            break;
        // CUSTOM_HASH needs the zone field plus hash fields; zones themselves are not checked here
        // because each tuple names its own.
        case CUSTOM_HASH:
            validateInputZone();
            validateInputFields(0);
            break;
        case CUSTOM_ROUND_ROBIN:
            validateInputZone();
            break;
        // BROADCAST lands here and needs neither fields nor a zone.
        default:
            break;
        }

        // Build output schema list, optionally adding host field
        if (outputHostField.length() > 0) {
            // Ensure the output host field doesn't collide with any of the
            // fields
            // in the input schema.

            boolean found = false;

            // Only top-level names are compared; a clash would make the appended host field a
            // second field of the same name in the output schema.
            for (Schema.Field inputField : inputPortSchema.getFields()) {
                if (inputField.getName().equals(outputHostField)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                throw new PropertyTypecheckException(this, "inputFieldNames", Msg.format("{0}: Output host field \"{1}\" can not be present in input schema", getName(), outputHostField));
            }

            // Output port 0 keeps every input field in input order and adds the host field last;
            // sendOutput copies fields by position on that basis.
            List<Schema.Field> outputFields = new ArrayList<Schema.Field>(Arrays.asList(inputPortSchema.getFields()));
            outputFields.add(Schema.createField(DataType.STRING, outputHostField));

            setOutputSchema(_OUTPUT_PORT_INDEX, new Schema(null, outputFields));
        }
        else {
            // Without a host field output port 0 simply reuses the input schema.
            setOutputSchema(_OUTPUT_PORT_INDEX, getInputSchema(_INPUT_PORT_INDEX));
        }

        // When the control port is enabled it is the last input port;
        // validate its schema.
        if (enableQueueControlPort) {
            assert (inputPorts > 1);
            // Index 1, since port 0 is always the data port.
            queueControlPortIndex = inputPorts - 1;
            controlPortSchema = this.getTypecheckInputSchema(queueControlPortIndex);
            if (!controlPortSchema.hasField(CONTROL_PORT_COMMAND_FIELD_NAME)) {
                throw new PropertyTypecheckException(this, "Control port", Msg.format("{0}: Missing \"{1}\" field in input schema", getName(), CONTROL_PORT_COMMAND_FIELD_NAME));
            }
            if (!controlPortSchema.hasField(CONTROL_PORT_TARGET_FIELD_NAME)) {
                throw new PropertyTypecheckException(this, "Control port", Msg.format("{0}: Missing \"{1}\" field in input schema", getName(), CONTROL_PORT_TARGET_FIELD_NAME));
            }
        }

        // Reset before counting, as inputPorts is above, so running typecheck again does not keep
        // ports counted on an earlier run.
        outputPorts = 1;

        // Add the optional queue status and completion output ports.
        if (enableQueueStatusPort) {
            // The status port always takes index 1 when enabled.
            queueStatusPortIndex = outputPorts;
            outputPorts++;
            ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
            fields.add(Schema.createField(DataType.STRING, STATUS_PORT_STATUS_FIELD_NAME));
            fields.add(Schema.createField(DataType.STRING, STATUS_PORT_TARGET_FIELD_NAME));
            fields.add(Schema.createTupleField(STATUS_PORT_TUPLE_FIELD_NAME, getInputSchema(_INPUT_PORT_INDEX)));

            setOutputSchema(queueStatusPortIndex, new Schema(null, fields));
        }
        if (enableCompletionPort) {
            // The completion port follows the status port if present, e.g. index 2 with both on
            // and 1 without status; its only field wraps the routed input tuple.
            completionPortIndex = outputPorts;
            outputPorts++;
            ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
            fields.add(Schema.createTupleField(COMPLETION_PORT_TUPLE_FIELD_NAME, getInputSchema(_INPUT_PORT_INDEX)));

            setOutputSchema(completionPortIndex, new Schema(null, fields));
        }
    }

    /**
     * Mirrors typecheck's counting without touching schemas: 1 input and 1 output, plus the
     * control, status and completion ports when enabled, e.g. all three on gives 2 inputs and 3
     * outputs.
     */
    public PortCounts getPortCounts() throws TypecheckException
    {
        PortCounts pc = new PortCounts(1, 1);
        if (enableQueueControlPort) {
            pc.inputs += 1;
        }
        if (enableQueueStatusPort) {
            pc.outputs += 1;
        }
        if (enableCompletionPort) {
            pc.outputs += 1;
        }
        return pc;
    }

    /**
     * Returns the text for the field named by <code>inputFieldNames[index]</code>.
     */
    private String getInputField(int index, Tuple tuple) throws TupleException
    {
        // Read as a string, so CUSTOM_NODE and CUSTOM_PARTITION use the text of field 0 as the
        // node or partition name.
        return tuple.getString(inputFieldNames[index]);
    }

    /**
     * Returns the text for the field named by <code>inputZoneName</code>.
     */
    private String getInputZone(Tuple tuple) throws TupleException
    {
        // The text names the availability zone whose per-zone router getCustomHashRouter or
        // getCustomRoundRobinRouter looks up.
        return tuple.getString(inputZoneName);
    }

    /**
     * Compute a hash value over the selected input fields of the tuple.
     *
     * @param tuple input tuple whose selected fields are hashed
     * @return non-negative hash value
     */
    private int hashInputFields(Tuple tuple) throws TupleException
    {
        // Builds a tuple holding only the selected fields, serializes it in the hash schema's byte
        // order and hashes the bytes written up to the buffer position; equal field values give
        // equal bytes and so the same hash and partition.
        Tuple hashTuple = hashSchema.createTuple();

        input2hash.copyTuple(tuple, hashTuple);

        ByteOrderedDataOutput buffer = new ByteOrderedDataOutput(SchemaUtil.getApproximateSize(hashSchema), hashSchema.getByteOrder());
        hashTuple.serialize(buffer);
        // Clearing the sign bit keeps the value non-negative for getPartition, e.g. a raw hash of
        // -5 (0xFFFFFFFB) becomes 2147483643.
        return MurmurHash3.hash(buffer.getBuffer(), buffer.getPosition()) & 0x7fffffff; // ensure non-negative int
    }

    /**
     * Serialize the input tuple into a byte array, which can be used as the payload of a router
     * request.
     *
     * @param tuple input tuple to be serialized
     * @return byte array representation of the input tuple
     */
    private byte[] serializeTuple(Tuple tuple)
    {
        // The buffer is sized from the schema's approximate tuple size; the returned array is both
        // the request payload and the form stored in QueuedTuple.
        ByteOrderedDataOutput buffer = new ByteOrderedDataOutput(SchemaUtil.getApproximateSize(inputPortSchema),
                                                                 inputPortSchema.getByteOrder());
        tuple.serialize(buffer);
        return buffer.getExactBufferCopy();
    }

    /**
     * Create a tuple from its byte array representation.
     *
     * @param tupleData byte array representation of the tuple.
     * @return tuple represented as a read-only tuple.
     */
    private Tuple createTuple(byte[] tupleData)
    {
        // Decodes from offset 0 with the input schema and byte order, the reverse of
        // serializeTuple; the result is read-only.
        return new ReadOnlyTupleRep(inputPortSchema, tupleData, 0, inputPortSchema.getByteOrder());
    }

    /**
     * Emits on output port 0 a tuple another node routed here, or one delivered on this node after
     * a failed route; remoteNode becomes the host field value when a host field is configured.
     */
    private void sendOutput(String remoteNode, Tuple input) throws StreamBaseException
    {
        Tuple out = outputSchemas[_OUTPUT_PORT_INDEX].createTuple();

        for (int i = 0; i < inputPortSchema.getFieldCount(); i++) {
            out.setField(i, input.getField(i));
        }

        if (outputHostField.length() > 0) {
            out.setString(outputHostField, remoteNode);
        }
        logger.trace("{}: sending tuple {} from node {} to Output port", routerName, out, remoteNode);

        sendOutput(_OUTPUT_PORT_INDEX, out);
    }

    void sendStatusPort(String status, String target, Tuple tuple) throws StreamBaseException
    {
        // Returns at once when the status port is disabled, so the queue code can call it without
        // checking.
        if (!enableQueueStatusPort) {
            return;
        }

        assert (queueStatusPortIndex >= 0);
        Tuple out = outputSchemas[queueStatusPortIndex].createTuple();
        out.setString(STATUS_PORT_STATUS_FIELD_NAME, status);
        out.setString(STATUS_PORT_TARGET_FIELD_NAME, target);
        // For a tuple field you can pass the tuple, or a tuple rep
        out.setTuple(STATUS_PORT_TUPLE_FIELD_NAME, tuple);
        logger.trace("{}: sending tuple (status {}, target {}) to Status port", routerName, status, target);

        sendOutput(queueStatusPortIndex, out);
    }

    /**
     * Entry point for serialized payloads: decodes the bytes with createTuple before emitting them
     * on the completion port.
     */
    void sendCompletionPort(byte[] tupleData) throws StreamBaseException
    {
        sendCompletionPort(createTuple(tupleData));
    }

    private void sendCompletionPort(Tuple tuple) throws StreamBaseException
    {
        // Callers test enableCompletionPort first; the assert only checks that typecheck assigned
        // the index.
        assert (completionPortIndex >= 0);
        Tuple out = outputSchemas[completionPortIndex].createTuple();
        // For a tuple field you can pass the tuple, or a tuple rep
        out.setTuple(COMPLETION_PORT_TUPLE_FIELD_NAME, tuple);
        logger.trace("{}: sending tuple {} to Completion port", routerName, tuple);

        sendOutput(completionPortIndex, out);
    }

    /**
     * Deliver a request from another node to the output stream of this node.
     * 
     * @param remoteNode source node of the request
     * @param payload the byte array representation of the tuple
     */
    private void sendOutput(String remoteNode, byte[] payload) throws StreamBaseExceptionWrapper
    {
        // processRequest cannot throw the checked StreamBaseException, so a failure emitting the
        // tuple is logged and rethrown as StreamBaseExceptionWrapper, which sendRequest and
        // sendBroadcast unwrap again.
        try {
            sendOutput(remoteNode, createTuple(payload));
        }
        catch (StreamBaseException ex) {
            logger.warn("Mapping to StreamBaseExceptionWrapper", ex);
            throw new StreamBaseExceptionWrapper(ex);
        }
    }

    /**
     * Every router send passes SYNCHRONOUS to the HA layer whatever requestType holds;
     * operator-level asynchrony comes from sendRequestAsync instead.
     */
    RequestType getHARequestType()
    {
        return RequestType.SYNCHRONOUS;
    }

    /**
     * Read by each router class's getStats through the static registry.
     */
    Router.Stats getStats()
    {
        return stats;
    }

    /**
     * Fails when the lookup found nothing or the managed object has been deleted; getRouter(Tuple)
     * calls it for every policy.
     */
    private void checkRouter(Object router) throws StreamBaseException
    {
        if ((router != null) && !ManagedObject.isEmpty(router)) {
            return;
        }

        throw new StreamBaseException(Msg.format("Could not find router {0}", routerName));
    }

    /**
     * Variant for the custom policies that names the zone taken from the tuple in the error.
     */
    private void checkRouter(Object router, String availabilityZoneName) throws StreamBaseException
    {
        if ((router != null) && !ManagedObject.isEmpty(router)) {
            return;
        }

        throw new StreamBaseException(Msg.format("Could not find router {0} for availability zone {1}", routerName, availabilityZoneName));
    }

    private void sendRequest(Object routerObject, String targetName, Tuple tuple) throws StreamBaseException
    {
        // When queuing is on and the target already has queued tuples, the new tuple joins the end
        // of that queue instead of being sent, so it never overtakes older ones for the same
        // target.
        Router router = (Router) routerObject;
        boolean tuplesQueued = false;
        if (queueTuples && getNumQueuedTuples(targetName) > 0) {
            queueTuple(targetName, tuple);
            tuplesQueued = true;
        }
        if (!tuplesQueued) {
            try {
                // Stats and the completion port are updated only after sendRequest returns, so a
                // failed send emits no completion tuple.
                router.sendRequest(getHARequestType(), targetName, serializeTuple(tuple));
                stats.totalTuplesRouted++;

                // Only if we get here the completion queue is written.
                if (enableCompletionPort) {
                    sendCompletionPort(tuple);
                }
            }
            catch (StreamBaseExceptionWrapper ex) {
                // A wrapper coming back from the send is unwrapped so the caller sees the original
                // StreamBaseException; ResourceUnavailableException is not caught here and reaches
                // the policy's own handler.
                logger.debug("streambase exception thrown on target {}", targetName, ex);
                throw ex.getStreamBaseException();
            }
        }
    }

    /**
     * RoundRobinRouter used by the operator.
     */
    private static class RoundRobinRouter extends com.tibco.ep.dtm.ha.routing.RoundRobinRouter implements AsyncRouter {

        /**
         * registerRouter names this class by its binary name in createPartitionedRouter rather
         * than calling this constructor.
         */
        private RoundRobinRouter(String routerName, String[] partitions)
        {
            super(routerName, partitions);
        }

        /**
         * Stats live on the operator, looked up by m_routerName, which for this class is the
         * operator path itself.
         */
        public Router.Stats getStats()
        {
            return RouterOperator.getRouter(m_routerName).getStats();
        }

        /**
         * Runs on the node that receives the request: emits the payload on that node's operator
         * with the sender's node name, and getAndCheckRouter raises a coded
         * ResourceUnavailableException when the operator is missing or stopped.
         */
        public void processRequest(String nodeName, byte[] payload)
        {
            RouterOperator routerOperator = RouterOperator.getAndCheckRouter(m_routerName);
            routerOperator.sendOutput(nodeName, payload);
        }

        @Override
        @Asynchronous
        public void sendRequestAsync(byte[] payload)
        {
            // Runs through @Asynchronous; the tuple is routed by the same policy code as the
            // synchronous path, and routeTupleLogError reports routing failures instead of
            // throwing them.
            RouterOperator routerOperator = RouterOperator.getRouter(m_routerName);
            routerOperator.routeTupleLogError(this, payload);
        }
    }

    /**
     * Route round robin tuple with multiple availability zones when using the Custom Round Robin routing policy
     */
    private static class CustomRoundRobinRouter extends com.tibco.ep.dtm.ha.routing.RoundRobinRouter implements AsyncRouter {

        /**
         * The registry is keyed by operator path, not by the per-zone router name, so the operator
         * part is cut out of the router name once here.
         */
        private final String operatorName;

        private CustomRoundRobinRouter(String routerName, String[] partitions)
        {
            super(routerName, partitions);
            // e.g. router name "app.op..zoneA" gives operator name "app.op".
            operatorName = getCustomOperatorName(routerName);
        }

        public Router.Stats getStats()
        {
            return RouterOperator.getRouter(operatorName).getStats();
        }

        public void processRequest(String nodeName, byte[] payload)
        {
            RouterOperator routerOperator = RouterOperator.getAndCheckRouter(operatorName);
            routerOperator.sendOutput(nodeName, payload);
        }

        @Override
        @Asynchronous
        public void sendRequestAsync(byte[] payload)
        {
            RouterOperator routerOperator = RouterOperator.getRouter(operatorName);
            routerOperator.routeTupleLogError(this, payload);
        }
    }

    /**
     * Serves ROUND_ROBIN and CUSTOM_ROUND_ROBIN; both router classes extend the same
     * RoundRobinRouter base.
     */
    private void sendRoundRobinTuple(Object routerObject, Tuple tuple) throws StreamBaseException
    {
        com.tibco.ep.dtm.ha.routing.RoundRobinRouter router = (com.tibco.ep.dtm.ha.routing.RoundRobinRouter) routerObject;
        // Zero partitions fails at once; otherwise each partition gets at most one try per tuple.
        int numPartitions = router.getPartitionNames().length;
        if (numPartitions == 0) {
            throw new StreamBaseException(Msg.format("Round robin router \"{0}\" failed to process tuple due to no partitions defined", this.routerName));
        }

        String targetName = null;
        RouterUnavailableHelper.Code exceptionCode = RouterUnavailableHelper.Code.NONE;
        ResourceUnavailableException exception = null;

        // Iteratively attempt to route the tuple to another partition if the
        // routing failed. If we end up not being able to route the tuple after
        // trying all partitions, keep the most-significant exception code and fail.
        for (int i = 0; i < numPartitions; i++) {
            // Each getPartition call advances the rotation, so a retry goes to the next partition;
            // e.g. with three partitions where the first two refuse, the send to the third
            // succeeds and returns. A StreamBaseException from sendRequest is not caught and ends
            // the loop.
            String partitionName = router.getPartition();
            try {
                sendRequest(router, partitionName, tuple);
                return; // success
            }
            catch (ResourceUnavailableException ex) {
                RouterUnavailableHelper.Code currentCode = RouterUnavailableHelper.getCode(ex);
                // Enum compareTo orders codes by declaration, so a code declared later replaces
                // one declared earlier; on a tie the first failing partition is kept.
                if ((exception == null) || (currentCode.compareTo(exceptionCode) > 0)) {
                    exception = ex;
                    exceptionCode = currentCode;
                    targetName = partitionName;
                }
            }
        }

        // Reached only after every partition refused; the kept code and partition decide whether
        // the tuple is queued, delivered on this node or fails.
        handlePartitionedRoutingFailure(targetName, tuple, exception);
    }

    /**
     * HashRouter used by the operator.
     */
    private static class HashRouter extends com.tibco.ep.dtm.ha.routing.HashRouter implements AsyncRouter {
        private HashRouter(String routerName, String[] partitions)
        {
            super(routerName, partitions);
        }

        public Router.Stats getStats()
        {
            return RouterOperator.getRouter(m_routerName).getStats();
        }

        /**
         * Same delivery path as the round-robin router; the hash classes differ only in how the
         * sender picks a partition.
         */
        public void processRequest(String nodeName, byte[] payload)
        {
            RouterOperator routerOperator = RouterOperator.getAndCheckRouter(m_routerName);
            routerOperator.sendOutput(nodeName, payload);
        }

        @Override
        @Asynchronous
        public void sendRequestAsync(byte[] payload)
        {
            RouterOperator routerOperator = RouterOperator.getRouter(m_routerName);
            routerOperator.routeTupleLogError(this, payload);
        }
    }

    /**
     * Router used to hash multiple availability zones when using the Custom Hash routing policy
     */
    private static class CustomHashRouter extends com.tibco.ep.dtm.ha.routing.HashRouter implements AsyncRouter {

        private final String operatorName;

        private CustomHashRouter(String routerName, String[] partitions)
        {
            super(routerName, partitions);
            operatorName = getCustomOperatorName(routerName);
        }

        public Router.Stats getStats()
        {
            return RouterOperator.getRouter(operatorName).getStats();
        }

        public void processRequest(String nodeName, byte[] payload)
        {
            RouterOperator routerOperator = RouterOperator.getAndCheckRouter(operatorName);
            routerOperator.sendOutput(nodeName, payload);
        }

        @Override
        @Asynchronous
        public void sendRequestAsync(byte[] payload)
        {
            RouterOperator routerOperator = RouterOperator.getRouter(operatorName);
            routerOperator.routeTupleLogError(this, payload);
        }
    }

    // Implemented by the routers to support asynchronous request types.
    private interface AsyncRouter {

        @Asynchronous
        void sendRequestAsync(byte[] payload);
    }

    /**
     * Used for HASH; the cast must match the HashRouter class that getHashRouter returns.
     */
    private void sendHash(Object routerObject, Tuple tuple) throws StreamBaseException
    {
        HashRouter router = (HashRouter) routerObject;

        if (router.getPartitionNames().length > 0) {
            int hashValue = hashInputFields(tuple);

            // getPartition maps the hash to a single partition, and a refused send is not tried on
            // another partition but goes straight to handlePartitionedRoutingFailure.
            String partitionName = router.getPartition(hashValue);
            try {
                sendRequest(router, partitionName, tuple);
            }
            catch (ResourceUnavailableException ex) {
                handlePartitionedRoutingFailure(partitionName, tuple, ex);
            }
        }
        else {
            throw new StreamBaseException(Msg.format("Hash router \"{0}\" failed to process tuple due to no partitions defined", this.routerName));
        }
    }

    /**
     * CUSTOM_HASH counterpart of sendHash, working on the per-zone CustomHashRouter chosen from
     * the tuple's zone field; the same hash fields are used for every zone.
     */
    private void sendCustomHash(Object routerObject, Tuple tuple) throws StreamBaseException
    {
        CustomHashRouter router = (CustomHashRouter) routerObject;

        if (router.getPartitionNames().length > 0) {
            int hashValue = hashInputFields(tuple);

            String partitionName = router.getPartition(hashValue);
            try {
                sendRequest(router, partitionName, tuple);
            }
            catch (ResourceUnavailableException ex) {
                handlePartitionedRoutingFailure(partitionName, tuple, ex);
            }
        }
        else {
            throw new StreamBaseException(Msg.format("Custom Hash router \"{0}\" failed to process tuple due to no partitions defined", this.routerName));
        }
    }

    /**
     * Turns a refused send to a partition into an outcome chosen by the code in the exception,
     * logged first at trace level.
     */
    private void handlePartitionedRoutingFailure(String partitionName, Tuple tuple, ResourceUnavailableException ex) throws StreamBaseException
    {
        logger.trace("handlePartitionedRoutingFailure: route to target {} failed: {}", partitionName, ex.getMessage());

        // With queuing on, any code except ROUTER_DOES_NOT_EXIST queues the tuple; without queuing
        // ENGINE_START_IN_PROGRESS becomes a DeadlockError and ROUTER_STOPPED a
        // StreamBaseException, while ROUTER_DOES_NOT_EXIST always delivers on this node.
        RouterUnavailableHelper.Code code = RouterUnavailableHelper.getCode(ex);
        if (code != RouterUnavailableHelper.Code.NONE) {
            // The retry of the queued tuple is started by queueTupleAfterFailure.
            if (queueTuples && (code != RouterUnavailableHelper.Code.ROUTER_DOES_NOT_EXIST)) {
                queueTupleAfterFailure(partitionName, tuple);
                return;
            }

            if (code != RouterUnavailableHelper.Code.ROUTER_DOES_NOT_EXIST) {
                // While the engine is still starting, report a deadlock
                // so that the transaction is retried.
                if (code == RouterUnavailableHelper.Code.ENGINE_START_IN_PROGRESS) {

                    throw new DeadlockError(ex.getMessage());
                }
                else {
                    // The only other coded case left is ROUTER_STOPPED, and it fails the tuple.
                    assert (code == RouterUnavailableHelper.Code.ROUTER_STOPPED);

                    throw new StreamBaseException(ex.getMessage(), ex);
                }
            }

            // The router doesn't exist on the target node
            // and queuing is not enabled. Deliver the tuple
            // on the local node instead.
            try {
                logger.trace("handlePartitionedRoutingFailure: retry on local node: {}", this.routerName);

                // Output is emitted under the operator lock, the same lock queueTupleAfterFailure
                // holds while queuing; NODE_NAME becomes the host field value.
                Lock moduleLock = getLock();
                moduleLock.lock();
                try {
                    sendOutput(NODE_NAME, tuple);
                }
                finally {
                    moduleLock.unlock();
                }
                // A local delivery counts as routed and feeds the completion port just like a
                // remote send.
                stats.totalTuplesRouted++;

                // Only if we get here the completion queue is written.
                if (enableCompletionPort) {
                    sendCompletionPort(tuple);
                }
                return;
            }
            catch (ResourceUnavailableException localEx) {
                // When local delivery also fails, the original remote failure is the one reported.
                logger.trace("handlePartitionedRoutingFailure: local retry failed: {}", localEx.getMessage());

                throw new StreamBaseException(ex.getMessage(), ex);
            }
        }
        else {
            // NONE: queued when queuing is on, otherwise the failure is rethrown with its original
            // message.
            if (queueTuples) {
                queueTupleAfterFailure(partitionName, tuple);
                return;
            }

            throw new StreamBaseException(ex.getMessage(), ex);
        }
    }

    /**
     * BroadcastRouter used by the RouterOperator.
     */
    private static class BroadcastRouter extends com.tibco.ep.dtm.ha.routing.BroadcastRouter implements AsyncRouter {
        private BroadcastRouter(String routerName)
        {
            super(routerName);
        }

        public Router.Stats getStats()
        {
            return RouterOperator.getRouter(m_routerName).getStats();
        }

        public void processRequest(String nodeName, byte[] payload)
        {
            RouterOperator routerOperator = RouterOperator.getAndCheckRouter(m_routerName);
            routerOperator.sendOutput(nodeName, payload);
        }

        @Override
        @Asynchronous
        public void sendRequestAsync(byte[] payload)
        {
            RouterOperator routerOperator = RouterOperator.getRouter(m_routerName);
            routerOperator.routeTupleLogError(this, payload);
        }
    }

    /**
     * Broadcast sends one request with no target name and never queues; a
     * ResourceUnavailableException fails the tuple at once.
     */
    private void sendBroadcast(Object routerObject, Tuple tuple) throws StreamBaseException
    {
        BroadcastRouter router = (BroadcastRouter) routerObject;

        try {
            // Stats and the completion port are updated once per tuple, not once per receiving
            // node.
            router.sendRequest(getHARequestType(), serializeTuple(tuple));
            stats.totalTuplesRouted++;

            // Only if we get here the completion queue is written.
            if (enableCompletionPort) {
                sendCompletionPort(tuple);
            }
        }
        catch (StreamBaseExceptionWrapper ex) {
            logger.debug("broadcast route failed", ex);
            throw ex.getStreamBaseException();
        }
        catch (ResourceUnavailableException ex) {
            throw new StreamBaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Router class for CUSTOM_NODE, addressed by a node name taken from the tuple; shutdown
     * deletes it explicitly.
     */
    private static class NodeRouter extends com.tibco.ep.dtm.ha.routing.NodeRouter implements AsyncRouter {

        private NodeRouter(String routerName)
        {
            super(routerName);
        }

        public Router.Stats getStats()
        {
            return RouterOperator.getRouter(m_routerName).getStats();
        }

        public void processRequest(String nodeName, byte[] payload)
        {
            RouterOperator routerOperator = RouterOperator.getAndCheckRouter(m_routerName);
            routerOperator.sendOutput(nodeName, payload);
        }

        @Override
        @Asynchronous
        public void sendRequestAsync(byte[] payload)
        {
            RouterOperator routerOperator = RouterOperator.getRouter(m_routerName);
            routerOperator.routeTupleLogError(this, payload);
        }
    }

    private void sendCustomNode(Object routerObject, Tuple tuple) throws StreamBaseException
    {
        NodeRouter router = (NodeRouter) routerObject;
        // The target node is the text of input field 0.
        String remoteNode = getInputField(0, tuple);
        try {
            sendRequest(router, remoteNode, tuple);
        }
        catch (ResourceUnavailableException e) {
            logger.trace("route to target {} failed", remoteNode, e);

            RouterUnavailableHelper.Code code = RouterUnavailableHelper.getCode(e);
            // Unlike the partitioned policies there is no delivery on this node: the send fails
            // without queuing or when the target has no such router, and any other code, NONE
            // included, is queued.
            if (!queueTuples || (code == RouterUnavailableHelper.Code.ROUTER_DOES_NOT_EXIST)) {
                throw new StreamBaseException(e.getMessage(), e);
            }
            queueTupleAfterFailure(remoteNode, tuple);
        }
    }

    // On a routing failure queue the tuple for future
    // delivery.
    private void queueTupleAfterFailure(String targetName, Tuple tuple) throws StreamBaseException
    {
        // The queue write happens under the operator lock; processTuplesRetry on this router's
        // TupleProcessor for the same target is called only after the lock is released.
        Lock moduleLock = getLock();
        moduleLock.lock();
        try {
            queueTuple(targetName, tuple);
        }
        finally {
            moduleLock.unlock();
        }
        TupleProcessor.getTupleProcessor(routerName).processTuplesRetry(routerName, targetName);
    }

    /**
     * Router class for CUSTOM_PARTITION; it is configured without an availability zone because
     * each tuple names its partition.
     */
    private static class PartitionedRouter extends com.tibco.ep.dtm.ha.routing.PartitionedRouter implements AsyncRouter {

        private PartitionedRouter(String routerName)
        {
            super(routerName);
        }

        public Router.Stats getStats()
        {
            return RouterOperator.getRouter(m_routerName).getStats();
        }

        public void processRequest(String nodeName, byte[] payload)
        {
            RouterOperator routerOperator = RouterOperator.getAndCheckRouter(m_routerName);
            routerOperator.sendOutput(nodeName, payload);
        }

        @Override
        @Asynchronous
        public void sendRequestAsync(byte[] payload)
        {
            RouterOperator routerOperator = RouterOperator.getRouter(m_routerName);
            routerOperator.routeTupleLogError(this, payload);
        }
    }

    private void sendCustomPartition(Object routerObject, Tuple tuple) throws StreamBaseException
    {
        PartitionedRouter router = (PartitionedRouter) routerObject;
        // The partition name is the text of input field 0; failures share
        // handlePartitionedRoutingFailure with the hash and round-robin policies.
        String partitionName = getInputField(0, tuple);
        try {
            sendRequest(router, partitionName, tuple);
        }
        catch (ResourceUnavailableException ex) {
            handlePartitionedRoutingFailure(partitionName, tuple, ex);
        }
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
    {
        logger.trace("{}: operator processing tuple {}", routerName, tuple);

        if (inputPort == _INPUT_PORT_INDEX) {
            // The router is looked up and checked here in both modes, so a missing router fails
            // the caller before any asynchronous call is made.
            Object routerObject = getRouter(tuple);
            // Only SYNCHRONOUS routes inside this call; any other value serializes the tuple and
            // hands it to sendRequestAsync.
            if (requestType == requestTypeEnum.SYNCHRONOUS) {
                routeTuple(routerObject, tuple);
            }
            else {
                ((AsyncRouter) routerObject).sendRequestAsync(serializeTuple(tuple));
            }
            return;
        }
        else {
            // Control-port tuples: QUEUE_FLUSH is the only command accepted and anything else
            // throws.
            assert (inputPort == queueControlPortIndex) : this;
            String command = tuple.getString(CONTROL_PORT_COMMAND_FIELD_NAME);
            String targetName = tuple.getString(CONTROL_PORT_TARGET_FIELD_NAME);
            if (!command.equals(COMMAND_QUEUE_FLUSH)) {
                throw new StreamBaseException(Msg.format("Illegal queue command {0}", command));
            }
            // An empty Target flushes every queue of this router; both flush methods assert that
            // queuing is on.
            if (!targetName.isEmpty()) {
                flushQueue(targetName);
            }
            else {
                flushAllQueues();
            }
        }
    }

    /*
     * Route a tuple and log an error on failure.
     *
     * This method never throws an exception, so it can be called safely from
     * asynchronous methods, since we would not have a caller to return that
     * exception to.
     */
    void routeTupleLogError(Object routerObject, byte[] payload)
    {
        // first deserialize the tuple for use in the error output.
        Tuple tuple = createTuple(payload);
        try {
            routeTuple(routerObject, tuple);
        }
        catch (StreamBaseException e) {
            // No recipient to bubble the exception to, so log it and send to
            // the error port
            getLogger().debug("{}: failure occurred while routing a tuple, discarding tuple: {}", routerName, e.getMessage());
            // The failure and the decoded tuple are passed to sendErrorOutput, with -1 as the port
            // argument.
            sendErrorOutput(e, -1, tuple);
        }
    }

    /**
     * The cast inside each send method must match the class getRouter(Tuple) returns for the same
     * policy, so adding a policy means adding a case to both switches.
     */
    private void routeTuple(Object routerObject, Tuple tuple) throws StreamBaseException
    {
        // Route the tuple
        switch (routerPolicy) {
        case ROUND_ROBIN:
            sendRoundRobinTuple(routerObject, tuple);
            break;
        case HASH:
            sendHash(routerObject, tuple);
            break;
        case BROADCAST:
            sendBroadcast(routerObject, tuple);
            break;
        case CUSTOM_NODE:
            sendCustomNode(routerObject, tuple);
            break;
        case CUSTOM_PARTITION:
            sendCustomPartition(routerObject, tuple);
            break;
        case CUSTOM_HASH:
            sendCustomHash(routerObject, tuple);
            break;
        // Custom round robin reuses sendRoundRobinTuple on the per-zone router.
        case CUSTOM_ROUND_ROBIN:
            sendRoundRobinTuple(routerObject, tuple);
            break;
        // Routes nothing; each of the seven constants has its own case.
        default:
            break;
        }
    }


    /**
     * The tuple is needed only by the custom hash and custom round-robin policies, to choose the
     * zone.
     */
    private Router getRouter(Tuple tuple) throws StreamBaseException
    {
        Router router = null;
        switch (routerPolicy) {
        case ROUND_ROBIN:
            router = getRoundRobinRouter();
            break;
        case HASH:
            router = getHashRouter();
            break;
        case BROADCAST:
            router = getBroadcastRouter();
            break;
        case CUSTOM_NODE:
            router = getCustomNodeRouter();
            break;
        case CUSTOM_PARTITION:
            router = getCustomPartitionRouter();
            break;
        case CUSTOM_HASH:
            router = getCustomHashRouter(tuple);
            break;
        case CUSTOM_ROUND_ROBIN:
            router = getCustomRoundRobinRouter(tuple);
            break;
        default:
            break;
        }
        // Every policy passes through checkRouter, so a lookup that found nothing surfaces as
        // "Could not find router".
        checkRouter(router);
        return router;
    }

    /**
     * Each lookup uses the "ByRouterEngine" key on router name plus this engine's name under a
     * read lock, so only the instance for this engine matches.
     */
    private Router getRoundRobinRouter()
    {
        KeyManager<RoundRobinRouter> km = new KeyManager<RoundRobinRouter>();
        KeyQuery<RoundRobinRouter> kq = km.createKeyQuery(RoundRobinRouter.class, "ByRouterEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
        kq.defineQuery(fvl);
        // A missing result is turned into an error by checkRouter.
        return kq.getSingleResult(LockMode.READLOCK);
    }

    private Router getHashRouter()
    {
        KeyManager<HashRouter> km = new KeyManager<HashRouter>();
        KeyQuery<HashRouter> kq = km.createKeyQuery(HashRouter.class, "ByRouterEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
        kq.defineQuery(fvl);
        return kq.getSingleResult(LockMode.READLOCK);
    }

    private Router getBroadcastRouter()
    {
        KeyManager<BroadcastRouter> km = new KeyManager<BroadcastRouter>();
        KeyQuery<BroadcastRouter> kq = km.createKeyQuery(BroadcastRouter.class, "ByRouterEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
        kq.defineQuery(fvl);

        return kq.getSingleResult(LockMode.READLOCK);
    }

    private Router getCustomNodeRouter()
    {
        KeyManager<NodeRouter> km = new KeyManager<NodeRouter>();
        KeyQuery<NodeRouter> kq = km.createKeyQuery(NodeRouter.class, "ByRouterEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
        kq.defineQuery(fvl);

        return kq.getSingleResult(LockMode.READLOCK);
    }

    private Router getCustomPartitionRouter()
    {
        KeyManager<PartitionedRouter> km = new KeyManager<PartitionedRouter>();
        KeyQuery<PartitionedRouter> kq = km.createKeyQuery(PartitionedRouter.class, "ByRouterEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
        kq.defineQuery(fvl);

        return kq.getSingleResult(LockMode.READLOCK);
    }

    private Router getCustomHashRouter(Tuple tuple) throws StreamBaseException
    {
        String availablityZoneName = getInputZone(tuple);
        // e.g. operator path "app.op" and zone "zoneA" give "app.op..zoneA", the name
        // registerRouter created for that zone.
        String routerName = getCustomRouterName(this.routerName, availablityZoneName);
        KeyManager<CustomHashRouter> km = new KeyManager<CustomHashRouter>();
        KeyQuery<CustomHashRouter> kq = km.createKeyQuery(CustomHashRouter.class, "ByRouterEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
        kq.defineQuery(fvl);
        CustomHashRouter router = kq.getSingleResult(LockMode.READLOCK);

        // The zone-specific check runs first so the error names the zone taken from the tuple.
        checkRouter(router, availablityZoneName);

        return router;
    }

    @SuppressWarnings("unchecked")
    private Router getCustomRoundRobinRouter(Tuple tuple) throws StreamBaseException
    {
        String availablityZoneName = getInputZone(tuple);
        String routerName = getCustomRouterName(this.routerName, availablityZoneName);
        KeyManager<CustomRoundRobinRouter> km = new KeyManager<CustomRoundRobinRouter>();
        KeyQuery<CustomRoundRobinRouter> kq = km.createKeyQuery(CustomRoundRobinRouter.class, "ByRouterEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
        kq.defineQuery(fvl);
        CustomRoundRobinRouter router = kq.getSingleResult(LockMode.READLOCK);

        checkRouter(router, availablityZoneName);

        return router;
    }

    /**
     * Order matters: schemas, then the hash copier, then routerName and stats, then the registry
     * entry before any router is created, since an early request reaching processRequest would
     * otherwise find no operator. A router left under the same name is removed before the new one
     * is registered.
     */
    @Override
    public void init() throws StreamBaseException
    {
        super.init();
        inputPortSchema = getInputSchema(_INPUT_PORT_INDEX);
        // Sized from outputPorts as counted in typecheck.
        outputSchemas = new Schema[outputPorts];
        for (int i = 0; i < outputPorts; i++) {
            outputSchemas[i] = getRuntimeOutputSchema(i);
        }

        // Hash fields are matched by top-level name in inputFieldNames order, which fixes the
        // layout of the bytes that get hashed.
        if (routerPolicy == routerPolicyEnum.HASH || routerPolicy == routerPolicyEnum.CUSTOM_HASH) {
            List<Schema.Field> hashFields = new ArrayList<Schema.Field>();
            for (String fieldName : inputFieldNames) {
                for (Schema.Field inputField : inputPortSchema.getFields()) {
                    if (inputField.getName().equals(fieldName)) {
                        hashFields.add(inputField);
                        break;
                    }
                }
            }

            hashSchema = new Schema(null, hashFields);
            input2hash = new TupleCopier(inputPortSchema, hashSchema, false);
        }

        // The operator path is both the router name and the registry key.
        routerName = getPath().toString();
        stats = new Router.Stats();
        setRouter(this);
        unRegisterRouter(); // make sure it's not there.
        registerRouter();

        // With queuing on, new sequence ids resume past any QueuedTuple already in the store so
        // new tuples sort after them.
        if (queueTuples) {
            initSequenceId();
        }
    }

    /*
     * Get the name of the router for an operator and a custom availability zone.
     *
     * @param operatorName the name of the router operator
     * @param availablityZoneName the name of the availability zone
     * @return the name of the custom router
     */
    private static String getCustomRouterName(String operatorName, String availablityZoneName)
    {
        // e.g. "app.op" and "zoneA" give "app.op..zoneA".
        return operatorName + OPERATOR_ROUTER_SEPARATOR + availablityZoneName;
    }

    /*
     * Get the operator name from a custom router name.
     *
     * @param routerName name of the custom router
     * @return the operator name part of the custom router name
     */
    private static String getCustomOperatorName(String routerName)
    {
        // Cuts at the last separator, so "app.op..zoneA" gives back "app.op".
        return routerName.substring(0, routerName.lastIndexOf(OPERATOR_ROUTER_SEPARATOR));
    }

    /**
     * Creates and registers one CustomRoundRobinRouter for the zone; a zone without partitions
     * only logs a warning and the router is still created.
     */
    @SuppressWarnings("unchecked")
    private void createCustomRoundRobinRouter(String operatorName, String availablityZoneName)
    {
        String routerName = getCustomRouterName(operatorName, availablityZoneName);

        try {
            // getOrCreate returns the zone, creating it when absent.
            AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(availablityZoneName);
            DataDistributionPolicy policy = availabilityZone.getDataDistributionPolicy();

            List<String> partitions = policy.getPartitions();
            if ((partitions == null) || (partitions.size() == 0)) {
                logger.warn("Custom Round robin router \"{}\" doesn't have any partitions defined in availability zone \"{}\"", this.routerName, availablityZoneName);
            }

            // The binary name with "$" is needed because the router class is nested.
            availabilityZone.createPartitionedRouter(routerName, "com.melnodor.sb.operator.router.RouterOperator$CustomRoundRobinRouter");
            availabilityZone.registerPartitionedRouter(routerName);

            for (String partitionName : partitions) {
                // Partition notifiers are created only when queuing is on.
                initPartitionNotifier(partitionName, policy);
            }
        }
        catch (HighAvailabilityException ex) {
            // Creation failure is only logged; lookups for that zone later fail in checkRouter.
            logger.warn("Router failed to be created - {}", ex.getMessage());
        }
    }

    /**
     * Same steps as createCustomRoundRobinRouter with the CustomHashRouter class.
     */
    @SuppressWarnings("unchecked")
    private void createCustomHashRouter(String operatorName, String availablityZoneName)
    {
        String routerName = getCustomRouterName(operatorName, availablityZoneName);

        try {
            AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(availablityZoneName);
            DataDistributionPolicy policy = availabilityZone.getDataDistributionPolicy();
            List<String> partitions = policy.getPartitions();
            if ((partitions == null) || (partitions.size() == 0)) {
                logger.warn("Custom Hash router \"{}\" doesn't have any partitions defined in availability zone \"{}\"", this.routerName, availablityZoneName);
            }

            availabilityZone.createPartitionedRouter(routerName, "com.melnodor.sb.operator.router.RouterOperator$CustomHashRouter");
            availabilityZone.registerPartitionedRouter(routerName);

            for (String partitionName : partitions) {
                initPartitionNotifier(partitionName, policy);
            }
        }
        catch (HighAvailabilityException ex) {
            logger.warn("Router failed to be created - {}", ex.getMessage());
        }
    }

    /**
     * Creates the router objects the policy needs: a partitioned router in the configured zone,
     * one per zone, or a configured router without a zone.
     */
    @SuppressWarnings("unchecked")
    private void registerRouter()
    {
        switch (routerPolicy) {
        case ROUND_ROBIN:
            try {
                AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(this.availabilityZone);
                DataDistributionPolicy policy = availabilityZone.getDataDistributionPolicy();

                List<String> partitions = policy.getPartitions();
                if ((partitions == null) || (partitions.size() == 0)) {
                    logger.warn("Round robin router \"{}\" doesn't have any partitions defined in availability zone \"{}\"", routerName, this.availabilityZone);
                }

                // The partitioned router is created and then registered in the zone under the
                // operator path.
                availabilityZone.createPartitionedRouter(routerName, "com.melnodor.sb.operator.router.RouterOperator$RoundRobinRouter");
                availabilityZone.registerPartitionedRouter(routerName);

                for (String partitionName : partitions) {
                    initPartitionNotifier(partitionName, policy);
                }
            }
            catch (HighAvailabilityException ex) {
                logger.warn("Router failed to be created - {}", ex.getMessage());
            }
            break;
        case HASH:
            try {
                AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(this.availabilityZone);
                DataDistributionPolicy policy = availabilityZone.getDataDistributionPolicy();
                List<String> partitions = policy.getPartitions();
                if ((partitions == null) || (partitions.size() == 0)) {
                    logger.warn("Hash router \"{}\" doesn't have any partitions defined in availability zone \"{}\"", routerName, this.availabilityZone);
                }

                availabilityZone.createPartitionedRouter(routerName, "com.melnodor.sb.operator.router.RouterOperator$HashRouter");
                availabilityZone.registerPartitionedRouter(routerName);

                for (String partitionName : partitions) {
                    initPartitionNotifier(partitionName, policy);
                }
            }
            catch (HighAvailabilityException ex) {
                logger.warn("Router failed to be created - {}", ex.getMessage());
            }
            break;
        case BROADCAST:
            // Broadcast, node and partition routers are created directly and configured; no
            // availability zone is involved.
            new BroadcastRouter(routerName).configure();
            break;
        case CUSTOM_NODE:
            new NodeRouter(routerName).configure();
            // The node notifier exists only when queuing is on.
            initNodeNotifier();
            break;
        case CUSTOM_PARTITION:
            new PartitionedRouter(routerName).configure();
            break;
        case CUSTOM_HASH:
            // Custom policies get one router per zone present in the AvailabilityZone extent at
            // this moment; a zone created later gets none, so tuples naming it fail in
            // checkRouter.
            for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class)) {
                String availablityZoneName = availabilityZone.getName();
                createCustomHashRouter(routerName, availablityZoneName);
            }
            break;
        case CUSTOM_ROUND_ROBIN:
            for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class)) {
                String availablityZoneName = availabilityZone.getName();
                createCustomRoundRobinRouter(routerName, availablityZoneName);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Runs unRegisterRouterTx in the caller's transaction when one is active, otherwise in a new
     * one that carries the arguments in fields, as validateAvailabilityZone does.
     */
    private void unRegisterRouter()
    {
        if (Transaction.isActive()) {
            unRegisterRouterTx(routerName, availabilityZone, routerPolicy);
        }
        else {
            new Transaction("RouterOperator.unregisterRouter") {
                private String routerName;
                private String availabilityZone;
                private routerPolicyEnum routerPolicy;

                protected void run()
                {
                    unRegisterRouterTx(routerName, availabilityZone, routerPolicy);
                }

                void doWork(String routerName, String availabilityZone, routerPolicyEnum routerPolicy)
                {
                    this.routerName = routerName;
                    this.availabilityZone = availabilityZone;
                    this.routerPolicy = routerPolicy;
                    execute();
                }
            }.doWork(routerName, availabilityZone, routerPolicy);
        }
    }

    /**
     * Deletes the Router registered under routerName if there is one, then the partitioned
     * routers: the one in the configured zone for HASH and ROUND_ROBIN, or the per-zone name in
     * every existing zone for the custom policies.
     */
    @SuppressWarnings("unchecked")
    private static void unRegisterRouterTx(String routerName, String availabilityZoneName, routerPolicyEnum routerPolicy)
    {
        // Nothing is done for a null name; init assigns routerName before calling this.
        if (routerName != null) {
            Router router = Router.getRouter(routerName);
            if (router != null) {
                ManagedObject.delete(router);
            }

            if (routerPolicy == routerPolicyEnum.HASH || routerPolicy == routerPolicyEnum.ROUND_ROBIN) {
                AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(availabilityZoneName);
                availabilityZone.deletePartitionedRouter(routerName);
            }

            if (routerPolicy == routerPolicyEnum.CUSTOM_HASH || routerPolicy == routerPolicyEnum.CUSTOM_ROUND_ROBIN) {
                for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class)) {
                    availabilityZone.deletePartitionedRouter(getCustomRouterName(routerName, availabilityZone.getName()));
                }
            }
        }
    }

    /**
     * Only HASH, ROUND_ROBIN and CUSTOM_NODE routers are removed here, and nothing happens if init
     * never set routerName.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void shutdown()
    {
        if (routerName != null && (routerPolicy == routerPolicyEnum.HASH || routerPolicy == routerPolicyEnum.ROUND_ROBIN)) {
            AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(this.availabilityZone);
            availabilityZone.deletePartitionedRouter(routerName);
        }

        if (routerName != null && routerPolicy == routerPolicyEnum.CUSTOM_NODE) {
            KeyManager<NodeRouter> km = new KeyManager<NodeRouter>();
            KeyQuery<NodeRouter> kq = km.createKeyQuery(NodeRouter.class, "ByRouterEngine");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_routerName", routerName);
            fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
            kq.defineQuery(fvl);

            // Write-locked because the router is deleted in the same step.
            NodeRouter router = kq.getSingleResult(LockMode.WRITELOCK);
            if (router != null) {
                ManagedObject.delete(router);
            }
        }
    }

    /**
     * Sets sequenceId one past the largest id queued under this router name, e.g. ids 4 and 7 give
     * 8, and none gives 0.
     */
    private void initSequenceId()
    {
        assert (queueTuples);
        // Find a sequence id that's larger than what's in the backlog
        KeyManager<QueuedTuple> km = new KeyManager<QueuedTuple>();
        KeyQuery<QueuedTuple> kq = km.createKeyQuery(QueuedTuple.class, "ByRouterSequence");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        kq.defineQuery(fvl);

        sequenceId = 0;
        for (QueuedTuple qt : kq.getResults(LockMode.READLOCK)) {
            long sid = qt.m_sequenceId + 1;
            if (sid > sequenceId) {
                sequenceId = sid;
            }
        }
    }

    private void initNodeNotifier()
    {
        if (queueTuples) {
            NodeNotifier.createNotifier(routerName);
        }
    }

    /**
     * Creates a notifier for the partition when tuples are queued.
     */
    private void initPartitionNotifier(String partitionName, DataDistributionPolicy policy)
    {
        if (queueTuples) {
            PartitionNotifier.createNotifier(routerName, partitionName, policy);
        }
    }

    /**
     * A QueuedTuple holds several tuples; the new one goes into the newest object if addTuple
     * accepts it, otherwise a new object is created with sequenceId, which is then incremented.
     */
    private void createQueuedTuple(String targetName, Tuple tuple)
    {
        assert (queueTuples);
        // Stored in serialized form; flush and completion paths decode it again with createTuple.
        byte[] tupleData = serializeTuple(tuple);
        KeyManager<QueuedTuple> km = new KeyManager<QueuedTuple>();
        KeyQuery<QueuedTuple> kq = km.createKeyQuery(QueuedTuple.class, "ByRouterSequence");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
        fvl.add("m_targetName", targetName);
        kq.defineQuery(fvl);
        boolean tupleAdded = false;
        // This requires that KeyQuery sorts on m_sequenceId as the last key because
        // this will be the QueuedTuple that has the largest sequenceId and the same
        // key values.
        QueuedTuple qt = kq.getMaximumResult(LockMode.WRITELOCK);
        if (qt != null) {
            tupleAdded = qt.addTuple(tupleData);
        }
        if (!tupleAdded) {
            // It's either not there, or full so create a QueuedTuple with
            // the next sequence id so it appears at the end of the queue
            new QueuedTuple(routerName, targetName, sequenceId, tupleData);
            sequenceId++;
        }

        // Both counters rise by one per queued tuple, whichever object holds it.
        stats.currentQueuedTuples++;
        stats.totalQueuedTuples++;
    }

    /**
     * Returns the oldest QueuedTuple for the target under a write lock, because callers remove
     * tuples from it.
     */
    QueuedTuple getQueuedTuple(String targetName)
    {
        assert (queueTuples);
        KeyManager<QueuedTuple> km = new KeyManager<QueuedTuple>();
        KeyQuery<QueuedTuple> kq = km.createKeyQuery(QueuedTuple.class, "ByRouterSequence");
        // QueuedTuple objects are stored in order of sequence id with the smallest
        // (i.e. oldest) first.
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
        fvl.add("m_targetName", targetName);
        kq.defineQuery(fvl);
        return kq.getMinimumResult(LockMode.WRITELOCK);
    }

    /**
     * Removes one tuple from the object and deletes the object when removeTuple returns true;
     * currentQueuedTuples drops by one per call.
     */
    void removeQueuedTuple(QueuedTuple qt)
    {
        assert (queueTuples);
        if (qt != null) {
            if (qt.removeTuple()) {
                ManagedObject.delete(qt);
            }
        }
        stats.currentQueuedTuples--;
    }

    /**
     * Counts tuples, not QueuedTuple objects, for one target; the fast path tests the cardinality
     * of every QueuedTuple in the store, for all routers.
     */
    int getNumQueuedTuples(String targetName)
    {
        assert (queueTuples);
        // Fast path when nothing is queued at all.
        if (ManagedObject.cardinality(QueuedTuple.class) == 0) {
            return 0;
        }

        KeyManager<QueuedTuple> km = new KeyManager<QueuedTuple>();
        KeyQuery<QueuedTuple> kq = km.createKeyQuery(QueuedTuple.class, "ByRouterSequence");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
        fvl.add("m_targetName", targetName);
        kq.defineQuery(fvl);
        int count = 0;
        for (QueuedTuple qt : kq.getResults(LockMode.READLOCK)) {
            count += qt.getTupleCount();
        }
        return count;
    }

    /**
     * With queueDepth 3 and 3 tuples queued, REPLACE_OLD drops one tuple from the oldest object
     * and appends the new one, while DISCARD_NEW keeps the queue unchanged; both count a discard
     * and send QUEUE_FULL carrying the new tuple.
     */
    private void queueTuple(String targetName, Tuple tuple) throws StreamBaseException
    {
        assert (queueTuples);

        // First check for the queue being too large.
        int numTuples = getNumQueuedTuples(targetName);
        logger.trace("{}: queuing tuple {} for target '{}', tupleCount = {}", routerName, tuple, targetName, numTuples);
        if ((queueDepth != 0) && (numTuples >= queueDepth)) {
            if (queueDepthPolicy == queueDepthPolicyEnum.REPLACE_OLD) {
                removeQueuedTuple(getQueuedTuple(targetName));
                createQueuedTuple(targetName, tuple);
            }
            else {
                assert (queueDepthPolicy == queueDepthPolicyEnum.DISCARD_NEW);
            }
            // Counted under both policies, since either way one tuple is lost.
            stats.discardedQueuedTuples++;
            // Send a status message
            sendStatusPort(STATUS_QUEUE_FULL, targetName, tuple);
            return;
        }
        // Otherwise append to queued tuples.
        createQueuedTuple(targetName, tuple);
    }

    /**
     * Deletes every queued tuple for one target on this engine without sending any of them.
     */
    private void flushQueue(final String targetName) throws StreamBaseException
    {
        assert (queueTuples);

        // First get all queued tuples associated with targetName
        // and iterate through them in order of precedence.
        KeyManager<QueuedTuple> km = new KeyManager<QueuedTuple>();
        KeyQuery<QueuedTuple> kq = km.createKeyQuery(QueuedTuple.class, "ByRouterSequence");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
        fvl.add("m_targetName", targetName);
        kq.defineQuery(fvl);
        int flushCount = 0;
        // Re-queries the oldest remaining object after each deletion until none is left.
        for (QueuedTuple qt = kq.getMinimumResult(LockMode.WRITELOCK); qt != null; qt = kq.getMinimumResult(LockMode.WRITELOCK)) {
            if (enableQueueStatusPort) {
                byte[][] tupleDataArr = qt.getAllTuples();
                // Each dropped tuple is decoded and reported as QUEUE_FLUSHED only when the status
                // port is enabled.
                for (int i = 0; i < qt.getTupleCount(); i++) {
                    sendStatusPort(STATUS_QUEUE_FLUSHED, qt.m_targetName, createTuple(tupleDataArr[i]));
                }
            }
            flushCount += qt.getTupleCount();
            ManagedObject.delete(qt);
        }
        // Counters are adjusted once, by the total number of tuples across all deleted objects.
        stats.currentQueuedTuples -= flushCount;
        stats.flushedQueuedTuples += flushCount;

        // If any tuples were flushed, send a "queue drained" status update.
        if (flushCount > 0) {
            // QUEUE_DRAINED is sent only when something was actually flushed.
            sendStatusPort(STATUS_QUEUE_DRAINED, targetName, null);
        }
    }

    /**
     * Deletes every queued tuple of this router, matching on router name alone, across all
     * targets.
     */
    private void flushAllQueues() throws StreamBaseException
    {
        assert (queueTuples);

        // Retrieve all of the QueuedTuple objects of this router.
        KeyManager<QueuedTuple> km = new KeyManager<QueuedTuple>();
        KeyQuery<QueuedTuple> kq = km.createKeyQuery(QueuedTuple.class, "ByRouterSequence");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        // Only the router name is in the key values, so the query spans every target.
        kq.defineQuery(fvl);

        // Use a HashSet to keep track of target names to avoid sending
        // duplicates
        HashSet<String> targets = new HashSet<String>();
        int flushCount = 0;
        for (QueuedTuple qt = kq.getMinimumResult(LockMode.WRITELOCK); qt != null; qt = kq.getMinimumResult(LockMode.WRITELOCK)) {
            if (enableQueueStatusPort) {
                byte[][] tupleDataArr = qt.getAllTuples();
                for (int i = 0; i < qt.getTupleCount(); i++) {
                    sendStatusPort(STATUS_QUEUE_FLUSHED, qt.m_targetName, createTuple(tupleDataArr[i]));
                }
                // The target set is filled only when the status port is on, since it is used only
                // to send QUEUE_DRAINED.
                if (!targets.contains(qt.m_targetName)) {
                    targets.add(qt.m_targetName);
                }
            }
            flushCount += qt.getTupleCount();
            ManagedObject.delete(qt);
        }
        // Counters are adjusted by the total number of tuples dropped across all targets.
        stats.currentQueuedTuples -= flushCount;
        stats.flushedQueuedTuples += flushCount;

        // Send a "queue drained" status update for every
        // target that had tuples flushed.
        if (enableQueueStatusPort) {
            for (String targetName : targets) {
                sendStatusPort(STATUS_QUEUE_DRAINED, targetName, null);
            }
        }
    }

    /**
     * Null before init; afterwards the operator path.
     */
    String getRouterName()
    {
        return routerName;
    }

    Logger getRouterLogger()
    {
        return logger;
    }

    public void setRouterPolicy(routerPolicyEnum routerPolicy)
    {
        this.routerPolicy = routerPolicy;
    }

    public routerPolicyEnum getRouterPolicy()
    {
        return routerPolicy;
    }

    public void setRequestType(requestTypeEnum requestType)
    {
        this.requestType = requestType;
    }

    public requestTypeEnum getRequestType()
    {
        return requestType;
    }

    /**
     * Read only for the ROUND_ROBIN and HASH policies.
     */
    public void setAvailabilityZone(String availabilityZone)
    {
        this.availabilityZone = availabilityZone;
    }

    public String getAvailabilityZone()
    {
        return availabilityZone;
    }

    public void setInputZoneName(String inputZoneName)
    {
        this.inputZoneName = inputZoneName;
    }

    public String getInputZoneName()
    {
        return inputZoneName;
    }

    /**
     * Element 0 is the target field for CUSTOM_NODE and CUSTOM_PARTITION; every element is a hash
     * field for HASH and CUSTOM_HASH.
     */
    public void setInputFieldNames(String[] inputFieldNames)
    {
        this.inputFieldNames = inputFieldNames;
    }

    public String[] getInputFieldNames()
    {
        return inputFieldNames;
    }

    public void setOutputHostField(String outputHostField)
    {
        this.outputHostField = outputHostField;
    }

    public String getOutputHostField()
    {
        return outputHostField;
    }

    public void setQueueTuples(boolean queueTuples)
    {
        this.queueTuples = queueTuples;
    }

    public boolean getQueueTuples()
    {
        return queueTuples;
    }

    /**
     * Zero disables the depth limit in queueTuple.
     */
    public void setQueueDepth(int queueDepth)
    {
        this.queueDepth = queueDepth;
    }

    public int getQueueDepth()
    {
        return queueDepth;
    }

    public void setQueueDepthPolicy(queueDepthPolicyEnum queueDepthPolicy)
    {
        this.queueDepthPolicy = queueDepthPolicy;
    }

    public queueDepthPolicyEnum getQueueDepthPolicy()
    {
        return queueDepthPolicy;
    }

    public void setEnableQueueStatusPort(boolean enableQueueStatusPort)
    {
        this.enableQueueStatusPort = enableQueueStatusPort;
    }

    public boolean getEnableQueueStatusPort()
    {
        return enableQueueStatusPort;
    }

    public void setEnableCompletionPort(boolean enableCompletionPort)
    {
        this.enableCompletionPort = enableCompletionPort;
    }

    public boolean getEnableCompletionPort()
    {
        return enableCompletionPort;
    }

    public void setEnableQueueControlPort(boolean enableQueueControlPort)
    {
        this.enableQueueControlPort = enableQueueControlPort;
    }

    public boolean getEnableQueueControlPort()
    {
        return enableQueueControlPort;
    }

    /**
     * The router name, policy and request type settings are enabled unconditionally.
     */
    public boolean shouldEnableRouterName()
    {
        return true;
    }

    public boolean shouldEnableRouterPolicy()
    {
        return true;
    }

    public boolean shouldEnableRequestType()
    {
        return true;
    }

    // The availability zone parameter is only allowed to be defined for the
    // policy Round Robin and Hash.
    public boolean shouldEnableAvailabilityZone()
    {
        if (routerPolicy == RouterOperator.routerPolicyEnum.ROUND_ROBIN || routerPolicy == RouterOperator.routerPolicyEnum.HASH) {
            return true;
        }
        else {
            return false;
        }
    }

    // Enable input field name for Hash, Custom Node, Custom Partition and Custom Hash policies.
    public boolean shouldEnableInputFieldNames()
    {
        if (routerPolicy == RouterOperator.routerPolicyEnum.HASH || 
                routerPolicy == RouterOperator.routerPolicyEnum.CUSTOM_NODE || 
                routerPolicy == RouterOperator.routerPolicyEnum.CUSTOM_PARTITION || 
                routerPolicy == RouterOperator.routerPolicyEnum.CUSTOM_HASH) {
            return true;
        }
        else {
            return false;
        }
    }

    // Enable input zone name for Custom Hash and Custom Round Robin policies.
    public boolean shouldEnableInputZoneName()
    {
        if (routerPolicy == RouterOperator.routerPolicyEnum.CUSTOM_ROUND_ROBIN || 
                routerPolicy == RouterOperator.routerPolicyEnum.CUSTOM_HASH) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean shouldEnableOutputHostField()
    {
        return true;
    }

    public boolean shouldEnableEnableCompletionPort()
    {
        return true;
    }

    public boolean shouldEnableQueueTuples()
    {
        return true;
    }

    /**
     * The queue depth, depth policy, status port and control port settings are enabled only while
     * queueTuples is true, matching the asserts in the queue methods.
     */
    public boolean shouldEnableQueueDepth()
    {
        if (queueTuples) {
            return true;
        }
        return false;
    }

    public boolean shouldEnableQueueDepthPolicy()
    {
        if (queueTuples) {
            return true;
        }
        return false;
    }

    public boolean shouldEnableEnableQueueStatusPort()
    {
        if (queueTuples) {
            return true;
        }
        return false;
    }

    public boolean shouldEnableEnableQueueControlPort()
    {
        if (queueTuples) {
            return true;
        }
        return false;
    }

    /**
     * Includes schemas, the hash copier and the base class's text, so the result can be long.
     */
    @Override
    public String toString()
    {
        return "RouterOperator [logger=" + logger + ", routerPolicy=" + routerPolicy + ", requestType=" +
               requestType + ", availabilityZone=" + availabilityZone + ", inputFieldNames=" +
               Arrays.toString(inputFieldNames) + ", outputHostField=" + outputHostField +
               ", queueTuples=" + queueTuples + ", queueDepth=" + queueDepth + ", queueDepthPolicyEnum=" +
               queueDepthPolicy + ", enableQueueStatusPort=" + enableQueueStatusPort +
               ", enableCompletionPort=" + enableCompletionPort + ", enableQueueControlPort=" +
               enableQueueControlPort + ", displayName=" + displayName + ", inputPortSchema=" +
               inputPortSchema + ", inputPorts=" + inputPorts + ", outputPorts=" + outputPorts +
               ", routerName=" + routerName + ", outputSchemas=" + Arrays.toString(outputSchemas) +
               ", hashSchema=" + hashSchema + ", input2hash=" + input2hash + "]->" + super.toString();
    }

    /**
     * Resources are resolved relative to this class's package through Class.getResource.
     */
    @Override
    public URL getIconResource(IconKind iconType)
    {
        switch (iconType) {
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource(CUSTOM_ICON_NAME + CANVAS_OVERLAY_SIZE + ".png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource(CUSTOM_ICON_NAME + PALETTE_ICON_LARGE_SIZE + ".png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource(CUSTOM_ICON_NAME + PALETTE_ICON_SMALL_SIZE + ".png");
        }
        // Any other icon kind has no custom image.
        return null;
    }
}
