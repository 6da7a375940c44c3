/*
 * Receives tuples from streams of an upstream application over a client connection and emits them
 * on this operator's output ports, one port per configured stream, with an optional control input
 * port and an optional event output port after the stream ports. The Common helper holds the
 * connection settings and the Reconnector, which init registers and disconnected wakes. Before a
 * connection is used, connecting clears the hash map, each InputStreamInfo.connect adds its stream
 * to it, and connected installs the Dequeuer and subscribes every stream. The client then pushes
 * batches into Dequeuer.push, which finds the stream by its properties hash and sends each tuple.
 * Up to ten streams are set through the indexed property accessors at the end.
 */
package com.melnodor.sb.adapter.sbd2sbdinput;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.sbd2sbdcommon.Common;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.DequeueResultsQueue;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.SharedPropertyNames;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Output port numbers equal indexes into the streams list, so each InputStreamInfo's port is also
 * its position in that list; the control port info is kept apart from the list and never gets an
 * output port.
 */
public class SBD2SBDInput extends InputAdapter implements Parameterizable, Common.SBD2SBDAdapter {

	/**
	 * Per-stream runtime and design state; on top of what Common.StreamInfo keeps, it registers
	 * itself for hash lookup once connected and carries an optional filter expression used when
	 * subscribing.
	 */
	private class InputStreamInfo extends Common.StreamInfo {

		/**
		 * The enclosing adapter is passed as the owner; control is true only for the control port
		 * entry built in typecheck.
		 */
		public InputStreamInfo(int port, boolean control) {
			super(SBD2SBDInput.this, port, control);
		}

		@Override
		public void connect(StreamBaseClient client) throws StreamBaseException {
			// super.connect runs first so that remoteStreamProperties returns the properties of
			// this connection; the hash taken from them is the key that Dequeuer.push later looks
			// up for every batch of this stream.
			super.connect(client);
			// client connected; store information about stream being used for hash lookup from dequeue thread
			streamsByHash.put(remoteStreamProperties().getHashObject(), this);
		}

		// (optional) filter information about stream
		public String filterExpression;	
	}

	/**
	 * Queue handed to the client in connected; only push does any work, sending each received
	 * batch straight to the output ports instead of holding it.
	 */
	private class Dequeuer implements DequeueResultsQueue {

		@Override
		public int size() {
			// Nothing is ever buffered here, so the reported size is always zero.
			return 0;
		}

		@Override
		public void close() {}

		@Override
		public DequeueResult pop(long timeoutMS) throws InterruptedException {
			// Polling is not supported, since tuples are delivered only through push.
			throw new IllegalStateException("pop not implemented");
		}

		@Override
		public boolean push(DequeueResult result) throws InterruptedException {
			// Runs for every pushed batch, so this debug line appears once per batch rather than
			// once per tuple.
			logger.debug(common.getUri() + " running");
			try {
				// A null result or a status of 2 makes the adapter drop the connection and return
				// false without sending anything; any other status goes on to the stream lookup.
				if (result == null  || result.checkStatus() == 2) {
					// our dequeue buffer was closed underneath us, likely due to reconnect.
					common.disconnect();
					return false;
				}

				// find stream information for tuple by searching for the hash in the DequeueResult's stream properties
				Common.StreamInfo stream = streamsByHash.get(result.getStreamProperties().getHashObject());
				// When the hash is unknown the whole batch is dropped with only a warning; no
				// tuple from it reaches any port.
				if (stream == null) {
					// this will generally only happen on connect, as the client receives dequeue buffer registration
					// event after subscribing, which can occur before streamsByHash is fully populated; once streamsByHash 
					// is fully populated, the hash keys in it should match those used on the client
					logger.warn("{}: Unable to find stream information for stream name/hash: {}/{}, available streams: {}",  
							common.getUri(), result.getStreamName(), result.getStreamProperties().getHashObject(), streamsByHash.keySet());
				} else {
					for (Tuple tuple : result) {
						// Streams that need a capture transformation have each tuple collapsed
						// before either send path, so the copy branch below always sees the
						// collapsed form.
						if (stream.requiresTransformation()) {
							tuple = stream.getTupleCaptureTransformer().collapse(tuple);
						}
						if (stream.haveSameFieldTypes()) {
							// Low-latency mode sends on this thread; otherwise sendOutputAsync is
							// used, which is why connected turns tuple reuse on only in
							// low-latency mode.
							if (isLowLatency()) {
								sendOutput(stream.port(), tuple);
							} else {
								sendOutputAsync(stream.port(), tuple);
							}
						} else {
							// if we don't have the same field types, we'll need to copy into a separate cached tuple
							// for a sendOutput (bypassing that step is a low-latency optimization)
							stream.tupleCopier().copyTuple(tuple, stream.cachedTuple());
							// The same cached tuple is filled and sent for every tuple of this
							// stream, so it must not be held after the send returns.
							if (isLowLatency()) {
								sendOutput(stream.port(), stream.cachedTuple());
							} else {
								sendOutputAsync(stream.port(), stream.cachedTuple());
							}
						}
					}
				}
			} catch (StreamBaseException e) { 
				// A send failure drops the connection first so the reconnect cycle can start; the
				// failure text is logged as a warning unless its cause is an InterruptedException.
				common.disconnect(); 
				Msg.debug(e);
				// assume InterruptedException == shutdown
				if (!(e.getCause() instanceof InterruptedException)) 
					logger.warn("{}: {}", common.getUri(), e.getMessage());
			}		
			// true is returned both after a normal batch and after a send failure; only the
			// closed-buffer case returns false.
			return true;
		}
	}

	private static String ADAPTER_SHORT_NAME = "StreamBase to StreamBase Input";
	private static String ADAPTER_NAME = "TIBCO StreamBase SBD-to-SBD Input (Downstream) Adapter";

	//--------------------------------------------------------------------------
	// Life-cycle ready-made methods
	//--------------------------------------------------------------------------

	//Initialise fields
	public SBD2SBDInput() {
		// Display names and description are set for the design tool; streams is cleared and port
		// hints set to zero inputs and one output, matching the single stream 0 of a new operator.
		setShortDisplayName(ADAPTER_SHORT_NAME);
		setDisplayName(ADAPTER_NAME);
		setDisplayDescription("The SBD-to-SBD Input (Downstream) Adapter runs within a downstream application, reading tuples from an upstream application.");
		// Common is built before any property setter can run, since nearly every setter delegates
		// to it.
		common = new Common(this, false);
		streams.clear();
		setPortHints(0, 1);
	}
	@Override
	public URL getIconResource(IconKind iconType) {
		// Each icon kind maps to a bundled image of its size; kinds not listed get null.
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("streambase-to-streambase_24x24.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("streambase-to-streambase_32x32.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("streambase-to-streambase_16x16.png");
		default:
			return null;
		}
	}

	// Dynamic stream information
	private final List<InputStreamInfo> streams = new ArrayList<InputStreamInfo>();		
	// Map to hash stream properties objects to stream information
	private final Map<ByteString, Common.StreamInfo> streamsByHash = new ConcurrentHashMap<ByteString, Common.StreamInfo>();

	/**
	 * Grows the list on demand so that a port number is always a valid index. Example: with an
	 * empty list, streams(2) adds entries for ports 0, 1 and 2 with no names, and returns the one
	 * for port 2.
	 */
	private InputStreamInfo streams(int port) {
		// increase streams if needed; resolves stream information as a port-indexed array
		while (streams.size() < port + 1) {
			streams.add(new InputStreamInfo(streams.size(), false));
		}
		return streams.get(port);
	}

	//Methods of Operator
	//Demonstrates checking property values at design time
	@Override
	public void typecheck() throws TypecheckException {	
		if (isEnableControlPort()) {
			// The control port info is rebuilt on every typecheck and takes the schema wired to
			// input port 0.
			controlPortInfo = new InputStreamInfo(0, true);
			// pick up incoming schema of control port, so user can connect to it 
			controlPortInfo.setSchema(getTypecheckInputSchema(0));
		}
		int port = common.getPort();
		// The upstream port must lie in the inclusive range set by Common.MIN_TCP_PORT_NUMBER and
		// Common.MAX_TCP_PORT_NUMBER; an out-of-range port is reported against the UpStreamPort
		// property so the editor can flag that field.
		if (port < Common.MIN_TCP_PORT_NUMBER || port > Common.MAX_TCP_PORT_NUMBER) {
			SharedPropertyNames.SBD2SBDInput names = new SharedPropertyNames.SBD2SBDInput();
			throw new PropertyTypecheckException(this, 
					names.UpStreamPort.name, 
					String.format("Upstream port (currently %d) must be an integer between %d and %d, inclusive", 
							port, Common.MIN_TCP_PORT_NUMBER, Common.MAX_TCP_PORT_NUMBER));
		}
		// The remaining connection settings are checked by Common before any stream schema is
		// examined.
		common.typecheck(this);
		// typecheck output streams
		for (int i = 0; i < streams.size(); ++i) {
			// Every entry in the list is checked, including entries grown without a name, so each
			// needs a schema; error messages number streams from 1, so port 0 is reported as
			// stream 1.
			Common.StreamInfo stream = streams(i);
			try {
				if (stream.getTypecheckSchema() == null) {
					throw new TypecheckException(Msg.format("Schema on stream {0} must be defined", stream.port() + 1));				
				}
			} catch (StreamBaseException ex) {
				throw new TypecheckException(String.format("Error processing schema on stream %d: %s", stream.port() + 1, ex.getMessage()));
			}		
			try {
				// The schema returned by setOutputSchema is stored as the stream's schema, so
				// runtime copying targets what the port actually declared.
				stream.setSchema(setOutputSchema(i, stream.getTypecheckSchema()));
			} catch (StreamBaseException ex) {
				throw new TypecheckException(String.format("Error processing schema on stream %d: %s", stream.port() + 1, ex.getMessage()));
			}		
		}
		// determine event output schema
		eventOutputSchema = common.createEventOutputSchema();
		// Common gets the event schema even when the event port is off; the port itself is
		// declared only when enabled, at index streams.size().
		common.setEventOutputSchema(eventOutputSchema);
		// typecheck event port if enabled
		if (isEnableEventPort())
			setOutputSchema(getEventOutputPort(), common.createEventOutputSchema());
	}

	@Override
	public Schema[] getProposedInputSchemas(String siblingName) {
		// A single proposed schema for the control input, built by Common from the sibling name.
		return new Schema[] { common.createControlPortSchema(siblingName) } ;
	}

	// Starts reconnector at runtime
	@Override
	public void init() throws StreamBaseException {
		// The logger is rebuilt at the configured level and given to Common before super.init and
		// common.init, so both log at that level from the start.
		logger = AdapterUtil.getLogger(this,getLogLevel());
		common.setLogger(logger);
		super.init();
		common.init();
		// turn on debugger when debug logging on 
		if (logger.isDebugEnabled()) 
			setDebugging(true);
		try {
			// A failure to create or register the reconnector is only logged; init still returns
			// normally and the adapter then never reconnects.
			reconnector = common.new Reconnector();
			registerRunnable(reconnector, true);
			if (logger.isDebugEnabled())
				logger.debug(String.format("%s initialized", common.getUri()));			
		} catch (StreamBaseException ex) {
			if (logger.isDebugEnabled()) logger.debug("", ex);
			logger.error(ex.getLocalizedMessage());
		}
	}

	@Override
	public void resume() throws Exception {
		super.resume();
	}

	@Override
	public void shutdown() {
		// Shutdown is handled entirely by Common.
		common.shutdown();
	}

	@Override
	public void processTuple(int port, Tuple tuple) throws StreamBaseException {
		// Only tuples on the control port reach Common as commands; tuples on any other input are
		// ignored.
		if (isEnableControlPort() && port == common.getControlPort())
			common.doCommand(tuple);
	}

	@Override
	public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
		// When debugging is on, every tuple is logged at info level with a 1-based port number,
		// for example port 0 appears as port 1.
		if (debugging)
			logger.info(String.format("Sending tuple on port %d downstream: %s", port + 1, tuple.toString(true)));
		// Tuples that arrive while the operator is not running are dropped silently instead of
		// being sent.
		if (isRunning())
			super.sendOutput(port, tuple);
	}

	public int size() {
		// The dequeue buffer size of the current client, or 0 when no client exists yet.
		StreamBaseClient client = common.getClient();
		return client == null ? 0 : client.getDequeueBufferSize();
	}

	//Methods of SBD2SBDInput
	// Control stream information (if control port enabled)
	private Common.StreamInfo controlPortInfo;

	@Override
	public Common.StreamInfo getControlPort() {
		// Null unless typecheck ran with the control port enabled.
		return controlPortInfo;
	}		

	private String adapterPrefix = null;

	//Logger
	private Logger logger = getLogger();

	@Override 
	public String getAdapterPrefix() {
		// Built once and cached. Example: an operator named in1 gives "StreamBase to StreamBase
		// Input(in1): "; later name changes are not reflected.
		if (adapterPrefix == null) {
			final String adapterName = super.getName();
			adapterPrefix = ADAPTER_SHORT_NAME + ((adapterName == null) ? "" : "(" + adapterName + ")") + ": ";
		}
		return adapterPrefix;
	}

	//Common Helper
	private Common common; 

	public String getUpStreamHost() {		
		return common.getHostName();
	}

	public void setUpStreamHost(String upStreamHost) {		
		common.setHostName(upStreamHost);
	}

	public int getUpStreamPort() {
		return common.getPort();
	}

	public void setUpStreamPort(int upStreamPort) {
		common.setPort(upStreamPort);
	}

	public long getReconnectInterval() {
		return common.getReconnectIntervalSeconds();
	}

	public void setReconnectInterval(long reconnectIntervalSeconds) {
		common.setReconnectIntervalSeconds(reconnectIntervalSeconds);
	}

	public String getKeystore() {
		return common.getKeystore();
	}

	public void setKeystore(String keystore) {
		common.setKeystore(keystore);
	}

	public String getUserName() {
		return common.getUserName();
	}

	public void setUserName(String userName) {
		common.setUserName(userName);
	}

	public String getPassword() {
		return common.getPassword();
	}

	public void setPassword(String userPassword) {
		common.setPassword(userPassword);
	}

	public String getSchemaMatching() {
		return common.getSchemaMatching();
	}

	public void setSchemaMatching(String schemaMatching) {
		common.setSchemaMatching(schemaMatching);
	}

	public String getAuthnType() {
		return common.getAuthnType();
	}

	public void setAuthnType(String authnType) {
		common.setAuthnType(authnType);
	}

	public boolean isUseSSL() {
		return common.isUseSSL();
	}

	public void setUseSSL(boolean useSSL) {
		common.setUseSSL(useSSL);
	}

	public String getExplicitURI() {
		return common.getExplicitURI();
	}

	public void setExplicitURI(String explicitURI) {
		common.setExplicitURI(explicitURI);
	}    

	public String getUpStreamContainer() {
		return common.getContainerName();
	}

	public void setUpStreamContainer(final String upStreamContainer) {
		common.setContainerName(upStreamContainer);
	}

	private boolean lowLatency = false;
	public boolean isLowLatency() {
		// The platform-wide low-latency setting overrides the property: when it is on, this
		// returns true even if lowLatency is false.
		return InternalProperties.StreamBase.LOW_LATENCY_MODE || lowLatency;
	}
	public void setLowLatency(boolean lowLatency) {
		this.lowLatency = lowLatency;
	}

	// Saved reconnector from init
	private Common.Reconnector reconnector = null;

	public boolean isEnableEventPort() { 
		return common.isEnableEventPort(); 
	}

	public void setEnableEventPort(boolean enableEventPort) {
		common.setEnableEventPort(enableEventPort);
	}

	public boolean isConnectOnInit() {
		return common.isConnectOnInit();
	}

	public void setConnectOnInit(boolean connectOnInit) {
		common.setConnectOnInit(connectOnInit);
	}

	public boolean isEnableControlPort() {
		return common.isEnableControlPort();
	}

	public void setEnableControlPort(boolean enableControlPort) {
		common.setEnableControlPort(enableControlPort);
	}

	// Our event output schema, saved from typecheck
	private Schema eventOutputSchema;

	public LogLevel getLogLevel() {
		return common.getLogLevel();
	}

	public void setLogLevel(final LogLevel level) {
		common.setLogLevel(level);
	}

	@Override
	public int getEventOutputPort() {
		// events, if enabled, come after streams
		return streams.size();
	}

	// control port and streams
	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		// Example: three streams with both control and event ports on give one input and four
		// outputs, and the event port is output 3, matching getEventOutputPort.
		return new PortCounts(isEnableControlPort() ? 1 : 0, isEnableEventPort() ? streams.size() + 1 : streams.size());
	}

	@Override
	public void connected(StreamBaseClient client) throws StreamBaseException {
		// tuples must be deeply copied if asynchronous send is ever called
		// tuples need not be copied if the operator is running in low-latency mode
		if (isLowLatency())
			setReuseTuple(true);
		// Tell client to start dequeuing
		client.setDequeueQueue(new Dequeuer());
		// Subscribe to any selected streams
		for (InputStreamInfo stream : streams) {
			// An empty or null filter subscribes to the whole stream; otherwise the filter is
			// passed with the subscription.
			if (!Util.isEmpty(stream.filterExpression)) {
				client.subscribe(stream.remoteStreamProperties(), null, stream.filterExpression);
			} else {
				client.subscribe(stream.remoteStreamProperties());
			}
			// setup tuple copier from remote stream schema to runtime schema, used to resolve any differences bewteen the
			// two schemas; tuple copier will verify that field names "match up" between the two schemas, and if any fields 
			// exist by unmatched name or field type, exception will be thrown
			stream.setupTupleCopier(stream.remoteStreamProperties().getSchema(), stream.runtimeSchema(), common);
		}
	}

	@Override
	public void disconnected() {
		// Close all operation streams
		for (Common.StreamInfo stream : streams) {
			// Every stream is disconnected before the reconnector is woken, so a new attempt
			// starts from disconnected streams.
			stream.disconnect();
		}
		// Activate reconnector
		Util.notify(reconnector); 
	}

	public String getStreamName() {
		return streams(0).streamName();
	}

	@Override
	public void connecting() {
		// clear map; this map should be populated after client is registered and before dequeue buffer registration arrives
		// on the client's dequeue queue
		streamsByHash.clear();
		// log filter (if used)
		for (InputStreamInfo stream : streams) {
			// One debug line per stream, naming the filter when one is set.
			if (Util.isEmpty(stream.filterExpression)) {
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("%s%s: connecting", getAdapterPrefix(), common.getUri()));
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("%s%s: connecting with filter %s", getAdapterPrefix(), common.getUri(), stream.filterExpression));
				}
			}
		}
	}

	@Override
	public Operator getSBD2SBDOperator() {
		// The adapter itself is the operator Common works with.
		return this;
	}

	@Override
	public List<? extends Common.StreamInfo> getStreams() {
		// The live list is returned, not a copy, so callers see and share the same entries.
		return streams;
	}

	// Debugging information
	private boolean debugging = false;
	/**
	 * Only set and read through its accessors here; no code in this class acts on it.
	 */
	private boolean stopDebugging = false;

	public boolean isDebugging() { 
		return debugging; 
	}

	public void setDebugging(boolean debug) { 
		this.debugging = debug;
	}

	public boolean isStopDebugging() { 
		return stopDebugging; 
	}

	public void setStopDebugging(boolean stop) { 
		stopDebugging = stop;
	}



	//Helper methods
	public static Schema createOutputSchema() {
		// A fixed schema with an int field and a string field.
		return new Schema(null, new Schema.Field[] { 
				new Schema.Field("myint", CompleteDataType.forInt()), 
				new Schema.Field("mystring", CompleteDataType.forString()) });
	}

	//--------------------------------------------------------------------------
	// getters and setters for property editor
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------
	// Stream 1
	//--------------------------------------------------------------------
	public String getUpStreamStream() {
		// Stream 0's accessors always create its entry, unlike the indexed ones below, which only
		// read entries that already exist.
		return streams(0).streamName();
	}
	public void setUpStreamStream(String upStreamStream) {
		streams(0).setStreamName(upStreamStream);
	}
	public Schema getSchema() {
		return streams(0).getTypecheckSchema();
	}
	public void setSchema(final Schema schema) {
		streams(0).setSchema(schema);
	}
	public void setFilterExpression(String filterExpression) {
		// Stream 0's filter is trimmed and stored even when no stream name is set yet.
		streams(0).filterExpression = (filterExpression != null ? filterExpression.trim() : null);
	}
	public String getFilterExpression() {
		return streams(0).filterExpression;
	}
	// private methods to determine if properties should be enabled or disabled
	private String getUpStreamStream(int streamNum) {
		// Returns null for a stream not yet in the list instead of growing it.
		return ((streams.size() > streamNum) ? streams(streamNum).streamName() : null);
	}
	private Schema getSchema(int streamNum) {
		return ((streams.size() > streamNum) ? streams(streamNum).getTypecheckSchema() : null);
	}
	private String getFilterExpression(int streamNum) { 
		return ((streams.size() > streamNum) ? streams(streamNum).filterExpression : null); 
	}
	private void setUpStreamStream(int streamNum, String upStreamStream) { 
		// A non-empty name grows the list up to this index. Example: with one entry, setting
		// stream 3 to x adds empty entries 1 and 2; an empty name only clears an entry that
		// already exists.
		if (!Util.isEmpty(upStreamStream) || streams.size() > streamNum)
			streams(streamNum).setStreamName(upStreamStream); 
	}
	private void setFilterExpression(int streamNum, String filterExpression) { 
		// The filter is kept only when the stream already has a name, so its name must be set
		// before its filter or the filter is lost.
		if (streams.size() > streamNum && !Util.isEmpty(streams(streamNum).streamName()))
			streams(streamNum).filterExpression = Util.trim(filterExpression); 
	}
	private void setSchema(int streamNum, final Schema schema) {
		// Same rule as the filter: a schema set before its stream's name is ignored.
		if (streams.size() > streamNum && !Util.isEmpty(streams(streamNum).streamName()))
			streams(streamNum).setSchema(schema);
	}
	private boolean shouldEnableUpStreamStream(int streamNum) {
		// Stream n can be edited only when n is 0 or stream n-1 has a name, so streams are filled
		// in order. Example: stream 2 is enabled only once stream 1 is named.
		return (streamNum == 0) || (streams.size() > streamNum -1 && !Util.isEmpty(streams(streamNum -1).streamName()));
	}
	private boolean shouldEnableSchema(int streamNum) {
		// The schema and filter of a stream are editable only when the stream itself is enabled
		// and already has a name.
		return shouldEnableUpStreamStream(streamNum) && streams.size() > streamNum && !Util.isEmpty(streams(streamNum).streamName());
	}


	//--------------------------------------------------------------------
	// Stream 2
	//--------------------------------------------------------------------
	public String getUpStreamStream1() {
		// Streams 2 to 10 map indexes 1 to 9 onto the shared indexed helpers; stream 1 uses the
		// non-indexed accessors above.
		return getUpStreamStream(1);
	}

	public void setUpStreamStream1(String upStreamStream) {
		setUpStreamStream(1, upStreamStream);
	}

	public boolean shouldEnableUpStreamStream1() {
		return shouldEnableUpStreamStream(1);
	}

	public boolean shouldEnableSchema1() {
		return shouldEnableSchema(1);
	}

	public boolean shouldEnableFilterExpression1() { 
		// Each filter field follows the same enable rule as its schema field.
		return shouldEnableSchema1(); 
	}

	public Schema getSchema1() {
		return getSchema(1);
	}
	public void setSchema1(final Schema schema) {
		setSchema(1, schema);
	}

	public void setFilterExpression1(String filterExpression) { 
		setFilterExpression(1, filterExpression); 
	}
	public String getFilterExpression1() {
		return getFilterExpression(1);
	}

	//--------------------------------------------------------------------
	// Stream 3
	//--------------------------------------------------------------------
	public String getUpStreamStream2() {
		return getUpStreamStream(2);
	}

	public void setUpStreamStream2(String upStreamStream) {
		setUpStreamStream(2, upStreamStream);
	}

	public boolean shouldEnableUpStreamStream2() {
		return shouldEnableUpStreamStream(2);
	}

	public boolean shouldEnableSchema2() {
		return shouldEnableSchema(2);
	}

	public boolean shouldEnableFilterExpression2() { 
		return shouldEnableSchema2(); 
	}

	public Schema getSchema2() {
		return getSchema(2);
	}
	public void setSchema2(final Schema schema) {
		setSchema(2, schema);
	}

	public void setFilterExpression2(String filterExpression) { 
		setFilterExpression(2, filterExpression); 
	}
	public String getFilterExpression2() {
		return getFilterExpression(2);
	}

	//--------------------------------------------------------------------
	// Stream 4
	//--------------------------------------------------------------------
	public String getUpStreamStream3() {
		return getUpStreamStream(3);
	}

	public void setUpStreamStream3(String upStreamStream) {
		setUpStreamStream(3, upStreamStream);
	}

	public boolean shouldEnableUpStreamStream3() {
		return shouldEnableUpStreamStream(3);
	}

	public boolean shouldEnableSchema3() {
		return shouldEnableSchema(3);
	}

	public boolean shouldEnableFilterExpression3() { 
		return shouldEnableSchema3(); 
	}

	public Schema getSchema3() {
		return getSchema(3);
	}
	public void setSchema3(final Schema schema) {
		setSchema(3, schema);
	}

	public void setFilterExpression3(String filterExpression) { 
		setFilterExpression(3, filterExpression); 
	}
	public String getFilterExpression3() {
		return getFilterExpression(3);
	}

	//--------------------------------------------------------------------
	// Stream 5
	//--------------------------------------------------------------------
	public String getUpStreamStream4() {
		return getUpStreamStream(4);
	}

	public void setUpStreamStream4(String upStreamStream) {
		setUpStreamStream(4, upStreamStream);
	}

	public boolean shouldEnableUpStreamStream4() {
		return shouldEnableUpStreamStream(4);
	}

	public boolean shouldEnableSchema4() {
		return shouldEnableSchema(4);
	}

	public boolean shouldEnableFilterExpression4() { 
		return shouldEnableSchema4(); 
	}

	public Schema getSchema4() {
		return getSchema(4);
	}
	public void setSchema4(final Schema schema) {
		setSchema(4, schema);
	}

	public void setFilterExpression4(String filterExpression) { 
		setFilterExpression(4, filterExpression); 
	}
	public String getFilterExpression4() {
		return getFilterExpression(4);
	}

	//--------------------------------------------------------------------
	// Stream 6
	//--------------------------------------------------------------------
	public String getUpStreamStream5() {
		return getUpStreamStream(5);
	}

	public void setUpStreamStream5(String upStreamStream) {
		setUpStreamStream(5, upStreamStream);
	}

	public boolean shouldEnableUpStreamStream5() {
		return shouldEnableUpStreamStream(5);
	}

	public boolean shouldEnableSchema5() {
		return shouldEnableSchema(5);
	}

	public boolean shouldEnableFilterExpression5() { 
		return shouldEnableSchema5(); 
	}

	public Schema getSchema5() {
		return getSchema(5);
	}
	public void setSchema5(final Schema schema) {
		setSchema(5, schema);
	}

	public void setFilterExpression5(String filterExpression) { 
		setFilterExpression(5, filterExpression); 
	}
	public String getFilterExpression5() {
		return getFilterExpression(5);
	}

	//--------------------------------------------------------------------
	// Stream 7
	//--------------------------------------------------------------------
	public String getUpStreamStream6() {
		return getUpStreamStream(6);
	}

	public void setUpStreamStream6(String upStreamStream) {
		setUpStreamStream(6, upStreamStream);
	}

	public boolean shouldEnableUpStreamStream6() {
		return shouldEnableUpStreamStream(6);
	}

	public boolean shouldEnableSchema6() {
		return shouldEnableSchema(6);
	}

	public boolean shouldEnableFilterExpression6() { 
		return shouldEnableSchema6(); 
	}

	public Schema getSchema6() {
		return getSchema(6);
	}
	public void setSchema6(final Schema schema) {
		setSchema(6, schema);
	}

	public void setFilterExpression6(String filterExpression) { 
		setFilterExpression(6, filterExpression); 
	}
	public String getFilterExpression6() {
		return getFilterExpression(6);
	}

	//--------------------------------------------------------------------
	// Stream 8
	//--------------------------------------------------------------------
	public String getUpStreamStream7() {
		return getUpStreamStream(7);
	}

	public void setUpStreamStream7(String upStreamStream) {
		setUpStreamStream(7, upStreamStream);
	}

	public boolean shouldEnableUpStreamStream7() {
		return shouldEnableUpStreamStream(7);
	}

	public boolean shouldEnableSchema7() {
		return shouldEnableSchema(7);
	}

	public boolean shouldEnableFilterExpression7() { 
		return shouldEnableSchema7(); 
	}

	public Schema getSchema7() {
		return getSchema(7);
	}
	public void setSchema7(final Schema schema) {
		setSchema(7, schema);
	}

	public void setFilterExpression7(String filterExpression) { 
		setFilterExpression(7, filterExpression); 
	}
	public String getFilterExpression7() {
		return getFilterExpression(7);
	}

	//--------------------------------------------------------------------
	// Stream 9
	//--------------------------------------------------------------------
	public String getUpStreamStream8() {
		return getUpStreamStream(8);
	}

	public void setUpStreamStream8(String upStreamStream) {
		setUpStreamStream(8, upStreamStream);
	}

	public boolean shouldEnableUpStreamStream8() {
		return shouldEnableUpStreamStream(8);
	}

	public boolean shouldEnableSchema8() {
		return shouldEnableSchema(8);
	}

	public boolean shouldEnableFilterExpression8() { 
		return shouldEnableSchema8(); 
	}

	public Schema getSchema8() {
		return getSchema(8);
	}
	public void setSchema8(final Schema schema) {
		setSchema(8, schema);
	}

	public void setFilterExpression8(String filterExpression) { 
		setFilterExpression(8, filterExpression); 
	}
	public String getFilterExpression8() {
		return getFilterExpression(8);
	}

	//--------------------------------------------------------------------
	// Stream 10
	//--------------------------------------------------------------------
	public String getUpStreamStream9() {
		return getUpStreamStream(9);
	}

	public void setUpStreamStream9(String upStreamStream) {
		setUpStreamStream(9, upStreamStream);
	}

	public boolean shouldEnableUpStreamStream9() {
		return shouldEnableUpStreamStream(9);
	}

	public boolean shouldEnableSchema9() {
		return shouldEnableSchema(9);
	}

	public boolean shouldEnableFilterExpression9() { 
		return shouldEnableSchema9(); 
	}

	public Schema getSchema9() {
		return getSchema(9);
	}
	public void setSchema9(final Schema schema) {
		setSchema(9, schema);
	}

	public void setFilterExpression9(String filterExpression) { 
		setFilterExpression(9, filterExpression); 
	}
	public String getFilterExpression9() {
		// Stream 10 is the last; its entry sits at index 9.
		return getFilterExpression(9);
	}
}
