/*
 * Holds the connection settings and shared connection state for an adapter that links this server
 * to a remote one. It runs connecting, reconnecting, disconnecting and event reporting on the
 * adapter's behalf. The owning adapter supplies streams, schemas, ports and callbacks through
 * SBD2SBDAdapter, and Common calls its connecting, connected and disconnected hooks around each
 * attempt. The expected order is setters, then typecheck, then init to build the URI, then a
 * Reconnector thread that calls connect and reconnect until shutdown or shouldRun stops it.
 * Connection attempts and teardown are serialized on one lock, while a second monitor guards the
 * command-port connect flag and wakes waiting threads. When the event port is enabled, state
 * changes go out as four-string event tuples.
 */
package com.melnodor.sb.adapter.sbd2sbdcommon;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCaptureTransformer;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;

/**
 * This class implements common functions needed to implement the SBD2SBD adapter.
 * The adapter class can create an instance of this class and by calling
 * common functions for easy handling of several common issues, like
 * connecting to the remote SBD or handling runtime events.
 */

public class Common {
	/**
	 * Callbacks and lookups Common needs from the owning adapter. connected runs under Common's
	 * lock, only after every stream's remote properties are fetched and schemas are checked.
	 * disconnected runs from disconnect whenever a client existed, even if closing it threw.
	 */
	public static interface SBD2SBDAdapter {
		//Let the adapter and/or user of the adapter know what's happening.
		void connecting();
		void connected(StreamBaseClient client) throws StreamBaseException;
		void disconnected();

		/**
		 * Iterated by connect, checkSchemas, typecheck and the connection logs, and indexed by
		 * port in schemasHaveSameFieldTypes, so each StreamInfo's list position must equal its
		 * port.
		 */
		List<? extends StreamInfo> getStreams();
		StreamInfo getControlPort();
		//This is used for disambiguating error messages when more than one sbd2sbd adapter is running.
		//The string will be prepended to the error message.
		String getAdapterPrefix();
		
		//The operator that implements this adapter.
		Operator getSBD2SBDOperator();

		/**
		 * StreamInfo.runtimeSchema routes here by its port and direction, so these must answer for
		 * every port in getStreams.
		 */
		Schema getRuntimeInputSchema(int port);
		Schema getRuntimeOutputSchema(int port);
				
		//The output port that event tuples are sent to.
		int getEventOutputPort();      
		String getName();
		
		boolean isLowLatency();
		
		/**
		 * Polled by the Reconnector and reconnect loops; returning false ends both.
		 */
		boolean shouldRun();

		Location getLocation();
	}	
	
	/**
	 * Background loop that keeps the connection alive. On its first pass with connect-on-init, it
	 * turns the connect flag on and connects once. With a control port, it waits on
	 * shouldConnectLock for up to one interval until a connect command sets the flag;
	 * setShouldConnect and shutdown notify it. While connected it idles one interval between
	 * checks. Otherwise it clears the stale client quietly and hands off to reconnect, and stops
	 * if reconnect gives up. On exit it disconnects and sends a down event.
	 */
	public class Reconnector implements Runnable {
		/**
		 * Makes the connect-on-init path run at most once per Reconnector.
		 */
		boolean firstPass = true;
		@Override
		public void run() {
			while (sbd2sbdAdapter.shouldRun() && !shutdown) {
				if (firstPass && isConnectOnInit()) {
					firstPass = false;
					setShouldConnect(true);
					connect();
					// Restarts the loop so shouldRun and shutdown are re-tested before the health
					// check.
					continue;
				}
				else if (isEnableControlPort()) {
					// Don't do any connect attempts until
					// the user enables it via the command port
					synchronized (shouldConnectLock) {
						if (!commandPortShouldConnect) {
							try {
								// With a reconnect interval of zero this is Object.wait(0), which
								// waits without timeout until notified.
								shouldConnectLock.wait(getReconnectIntervalIntMsec());
							} catch (InterruptedException ignored) {}
						}
						// Rechecked because the wait may end by timeout or by shutdown's notify
						// rather than by a connect command.
						if (!commandPortShouldConnect) continue;
					}
				}

				if (!sbd2sbdAdapter.shouldRun() || shutdown)
					break;

				if (connected() != null) {
					Util.wait(this, getReconnectIntervalIntMsec());
				}
				else {	
					// No down event here, since connect already reported the failure; this only
					// drops the dead client and calls disconnected if one was held.
					disconnect(false);
					// reconnect returns false when the interval is zero or when shouldRun turns
					// false without a connection, which ends the loop.
					if (!reconnect())
						break;
				}
			}
			disconnect();
		}
	}
	
	/**
	 * Root class for the information about input and output streams that we
	 * subscribe to.
	 */
	
	public static class StreamInfo {
		private Schema schema;
		private String streamName;
		private TupleCaptureTransformer tupleCaptureTransformer;
		/**
		 * The copier and its reusable target tuple exist only between setupTupleCopier and
		 * disconnect; they are null otherwise.
		 */
		private TupleCopier tupleCopier;
		private Tuple cachedTuple;
		private final int port;
		
		private final boolean isInput;
		/**
		 * Written by Common.checkSchemas on each successful fetch of remote properties; false
		 * until then.
		 */
		boolean haveSameFieldTypesImpl = false;
		private final SBD2SBDAdapter sbd2sbdAdapter;

		/**
		 * Null until connect runs; checkSchemas dereferences it, so connect must precede any
		 * schema check.
		 */
		private StreamProperties remoteStreamProperties;

		public StreamInfo(SBD2SBDAdapter sbd2sbdAdapter, int port, boolean isInput) {
			this.port = port;
			this.sbd2sbdAdapter = sbd2sbdAdapter;
			this.isInput = isInput;
		}

		/**
		 * Copies by index when the last checkSchemas found the field types the same, else by name,
		 * and adds Strict under the exact-match setting. schemasHaveSameFieldTypes indexes the
		 * adapter's stream list by this port, so the StreamInfo must sit at that index. A fresh
		 * destination tuple is cached for reuse.
		 */
		public void setupTupleCopier(Schema sourceSchema, Schema destSchema, Common common) throws TupleException {
			EnumSet<TupleCopier.Options> options = EnumSet.of(
					common.schemasHaveSameFieldTypes(port) ? TupleCopier.Options.CopyByIndex
							: TupleCopier.Options.CopyByName);

			if (common.getSchemaMatching().equals(STRICTNESS_TYPES_EXACT_MATCH)) {
				options.add(TupleCopier.Options.Strict);
			}

			tupleCopier = new TupleCopier(sourceSchema, destSchema, options);
			cachedTuple = destSchema.createTuple();
		}

		/**
		 * Dropping both forces a rebuild against the remote schema found on the next connect.
		 */
		public void disconnect() {
			cachedTuple = null;
			tupleCopier = null;
		}

		public void setSchema(Schema schema) {
			this.schema = schema;
		}

		/**
		 * Returns the schema that the user entered in the property tab.
		 *
		 * @return The user-entered schema.
		 */
		public Schema getTypecheckSchema() {
			return schema;
		}

		/**
		 * The runtime schema comes from the adapter, unlike getTypecheckSchema, which returns what
		 * was set through setSchema.
		 */
		public Schema runtimeSchema() {
			if (isInput)
				return sbd2sbdAdapter.getRuntimeInputSchema(port);
			else
				return sbd2sbdAdapter.getRuntimeOutputSchema(port);
		}

		public void setCachedTuple(Tuple cachedTuple){
			this.cachedTuple = cachedTuple;
		}
		
		public Tuple cachedTuple(){
			return cachedTuple;
		}
		
		public TupleCopier tupleCopier() {
			return tupleCopier;
		}

		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}

		public String streamName() {
			return streamName;
		}

		public int port() {
			return port;
		}

		public boolean haveSameFieldTypes() {
			return haveSameFieldTypesImpl; 
		}
		
		/**
		 * The message numbers streams from one, so port 0 is reported as "stream 1".
		 */
		public void typecheck() throws TypecheckException {
			if (Util.isEmpty(streamName)) {
				throw new TypecheckException(sbd2sbdAdapter.getLocation(), "Streamname is required for stream " + (port+1));
			}
		}

		public StreamProperties remoteStreamProperties() {
			return remoteStreamProperties;
		}

		/**
		 * Fetches the remote stream's properties using the operator's capture strategy; a failure
		 * propagates to Common.connect, which sends a subscribe-failure event.
		 */
		public void connect(StreamBaseClient client) throws StreamBaseException {
			remoteStreamProperties = client.getStreamProperties(streamName, sbd2sbdAdapter.getSBD2SBDOperator().getCaptureStrategy());
		}

		/**
		 * True exactly when a transformer has been set.
		 */
		public boolean requiresTransformation() {
			return tupleCaptureTransformer != null;
		}

		public TupleCaptureTransformer getTupleCaptureTransformer() {
			return tupleCaptureTransformer;
		}

		public void setTupleCaptureTransformer(TupleCaptureTransformer tupleCaptureTransformer) {
			this.tupleCaptureTransformer = tupleCaptureTransformer;
		}
	}
	
	
	/**
	 * Authentication and strictness values are compared by value against authnType and
	 * schemaMatching. An authnType matching none of the three adds no URI parameters in init and
	 * skips all credential checks in typecheck.
	 */
	public static String NO_AUTHN = "No authentication";
	public static String BASIC_AUTHN = "Basic authentication";
	public static String CLIENT_CERT_AUTHN = "Client certificate authentication";
	public static String STRICTNESS_TYPES_EXACT_MATCH = "Identical structure required";
	public static String STRICTNESS_LOOSE = "Match field names";
	private static String DEFAULT_HOST = "localhost";
	private static int DEFAULT_RECONNECT_INTERVAL_SEC = 5;
	
    // these are the fields in the event stream schemas
    private final static String EVENT_STREAM_EVENT_TYPE_FIELD_NAME = "EventType"; // Do not UI-terminologize
    /**
     * These names, with EventType above, are looked up by name when filling event tuples, so the
     * event port's runtime schema must contain all four.
     */
    private final static String EVENT_STREAM_OBJECT_FIELD_NAME = "Object";
    private final static String EVENT_STREAM_ACTION_FIELD_NAME = "Action";
    private final static String EVENT_STREAM_INFO_FIELD_NAME = "Info";
	public static final String EVENT_TYPE_CONNECTION = "Connection";
	public static final String EVENT_TYPE_STATUS = "Status";
	public static final String EVENT_ACTION_UP = "Up";
	public static final String EVENT_ACTION_DOWN = "Down";
	public static final String CONNECTION_TYPE_CLOSED = "Closed";
	public static final String CONNECTION_TYPE_OPEN = "Open";
	public static final String CONNECTION_TYPE_NOTCONNECTED = "Not Connected";
	
	public static final int MIN_TCP_PORT_NUMBER = 1;
	public static final int MAX_TCP_PORT_NUMBER = 65535;

	private Schema eventOutputSchema;

	public Schema getEventOutputSchema() {
		return eventOutputSchema;
	}

	public void setEventOutputSchema(Schema eventOutputSchema) {
		this.eventOutputSchema = eventOutputSchema;
	}

	/**
	 * Volatile so connected and getClient can read it without the lock; connect and close write it
	 * while holding the lock.
	 */
	private volatile StreamBaseClient client;
	private StreamBaseURI uri;
	private String hostName;
	/**
	 * Used when setPort is never called and no explicit URI is given.
	 */
	private int hostPort = 10000;
	private String containerName;

	/**
	 * Zero disables reconnect and makes the Reconnector's control-port wait untimed.
	 */
	private long reconnectIntervalSeconds;
	private boolean useSSL;
	private String authnType;
	private String userName;
	private String password;
	private String keystore;
	private String explicitURI;

	//Some general settings
	private String schemaMatching;
	private boolean enableEventPort;
	private int controlPort;
	private boolean enableControlPort = false;
	private boolean connectOnInit = true;
	/**
	 * Guards commandPortShouldConnect and is the monitor that the Reconnector and reconnect wait
	 * on. notify wakes only one waiter.
	 */
	private Object shouldConnectLock = new Object();
	private boolean commandPortShouldConnect = false;

	/**
	 * The first occurrence of a repeated identical connect failure is logged at warn and later
	 * repeats at debug; a successful connect resets it.
	 */
	private String previousConnectErrorMessage = "";
	
	private final SBD2SBDAdapter sbd2sbdAdapter;
	private Operator.LogLevel logLevel = Operator.LogLevel.INFO;

	private Logger logger;

	/**
	 * Set by shutdown and read by the Reconnector loop.
	 */
	private boolean shutdown = false;

	/**
	 * Serializes connect, close and disconnect; close reacquires it from inside the other two,
	 * which Java's reentrant monitors allow.
	 */
	private final Object lock = new Object();

	/**
	 * Constructs a Common object, which implements some of the common functionality
	 * needed to implement an SBD2SBD adapter that gets subscribed or publishes to a remote SBD.
	 * 
	 * Note that an adapter using this common functionality will first need to call typecheck
	 * from the main adapter typecheck:
	 * 
	 * common.typecheck(this);
	 * 
	 * Next, the adapter will need to do other typecheck stuff relevant to the custom fields.
	 * 
	 * @param sbd2sbdAdapter the adapter implementing this common functionality.
	 * @param enableEventPort whether the main adapter operator will have an EventPort
	 */
	public Common(SBD2SBDAdapter sbd2sbdAdapter, boolean enableEventPort) {
		// Defaults are a five-second reconnect interval, no SSL, no authentication, loose name
		// matching and no client.
		this.sbd2sbdAdapter = sbd2sbdAdapter;
		reconnectIntervalSeconds = DEFAULT_RECONNECT_INTERVAL_SEC;
		useSSL = false;
		authnType = NO_AUTHN;
		schemaMatching = STRICTNESS_LOOSE;
		client= null;
		this.enableEventPort = enableEventPort;
	}

	/**
	 * Builds the URI of the remote SBD from the configured settings.
	 * 
	 * @throws StreamBaseException
	 */
	public void init() throws StreamBaseException {
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug("{} initializing", getUri());
		}
		final Map<String, String> params = new TreeMap<String, String>();

		// An explicit URI wins outright. Otherwise host and container fall back to their defaults.
		// Basic authentication adds user and password parameters, while client-certificate
		// authentication adds keystore and keystorepass, the latter taken from the password field.
		// Must run before connect, which builds its client from uri.
		if (!Util.isEmpty(explicitURI)) {
			uri = new StreamBaseURI(explicitURI);
		} else {
			// get the name of the authentication type and set any credentials into the URI parameters
			if( authnType.compareTo(Common.NO_AUTHN) != 0 ){
				if( authnType.compareTo(Common.BASIC_AUTHN) == 0 ){
					params.put("user", userName);
					params.put("password", password);
				}else if( authnType.compareTo(Common.CLIENT_CERT_AUTHN) == 0 ){
					params.put("keystore", keystore);
					params.put("keystorepass", password);
				}
			}

			// create the URI for our connection
			uri = new StreamBaseURI(getHostName(), getContainerName(), getPort(), useSSL, params);
		}
	}

	/**
	 * Stops the reconnect loop and wakes up any thread waiting to connect.
	 */
	public void shutdown() {
		// The notify lets a thread parked on shouldConnectLock wake early and see shutdown.
		shutdown = true;
		logger.info("Shutdown called");
		synchronized(shouldConnectLock) {
			shouldConnectLock.notify();
		}
	}
	/**
	 * Decides whether a failure of the next attempt sends a down event. Each attempt clears it,
	 * and success or a connect command sets it again, so a run of failures reports once. For
	 * example, after a success the next failure sends Down, and the failures after that send
	 * nothing.
	 */
	boolean firstConnectAttempt = true;
	
	public static enum ConnectionState { UNINITIALIZED, DOWN, UP };

	/**
	 * Attempts to connect to the remote SBD and fetches the properties of all streams.
	 * 
	 * @return UP if connected afterwards, DOWN otherwise
	 */
	public ConnectionState connect() {
		ConnectionState state;
		synchronized (lock) {
			boolean shouldLogConnectionDownEvent = firstConnectAttempt;
			firstConnectAttempt = false;
			// Cleared first so connected reports null while the attempt is in progress.
			client = null;
			try {
				sbd2sbdAdapter.connecting();
				client = new StreamBaseClient(uri);
				// Low-latency adapters turn on TCP no-delay.
				client.getSettings().setTcpNoDelay(sbd2sbdAdapter.isLowLatency());

				client.enableHeartbeating();

				try {
					for (StreamInfo info : sbd2sbdAdapter.getStreams()) {
						info.connect(client);
					}
				} catch (StreamBaseException e) {
					logger.debug("sbd2sbd subscribe:", e);
					// A subscribe failure sends its own down event carrying the reason, suppresses
					// the generic one and rethrows, so the outer handler still closes the client.
					shouldLogConnectionDownEvent = false;
					sendEventTuple(EVENT_TYPE_CONNECTION, getUri().toString(), EVENT_ACTION_DOWN, "Could not subscribe to stream: " + e.getMessage());
					throw e;
				}
				previousConnectErrorMessage = "";
				// Re-arms the down event so the first failure after this success is reported.
				firstConnectAttempt = true;

				// Under exact matching this may throw. In that case connected is never called and
				// the outer handler tears the client down.
				checkSchemas();

				sbd2sbdAdapter.connected(client);

				sendConnectionUpEventTuple(true);

			} catch (StreamBaseException e) {
				logger.debug("sbd2sbd connect:", e);

				// close nulls client, so the disconnect below finds no client and skips the
				// adapter's disconnected hook. It still sends the down event when requested.
				close();

				// For example, prefix "A: " with a refused connection yields "A: <uri> exception
				// <message>".
				String msg = String.format("%s%s exception %s",
						sbd2sbdAdapter.getAdapterPrefix(), uri, e.getMessage());

				if (!msg.equals(previousConnectErrorMessage)) {
					logger.warn(msg);
					previousConnectErrorMessage = msg;
				} else if (logger.isDebugEnabled()) {
					logger.debug(msg);
				}

				//No down event if we just sent a "could not subscribe" event tuple.
				disconnect(shouldLogConnectionDownEvent); //disconnect takes care of sending the connection state events
			}
			// Decided by connected, which also requires the client to report itself connected, not
			// merely non-null.
			state = connected() != null ? ConnectionState.UP : ConnectionState.DOWN;
		}
		return state;
	}

	/**
	 * Reads field 0 of a control tuple, matched without regard to case. "connect" only sets the
	 * flag and re-arms the down event; the woken Reconnector does the connecting. "disconnect"
	 * clears the flag and disconnects with an event. "status" reports waiting, attempting or
	 * connected. Other commands are ignored, and any exception is logged rather than thrown.
	 */
	public void doCommand(Tuple inputTuple) {
		try {
			String command = inputTuple.getString(0);
			if ("connect".equalsIgnoreCase(command)) {
				firstConnectAttempt  = true;
				setShouldConnect(true);
			}
			if ("disconnect".equalsIgnoreCase(command)) {
				setShouldConnect(false);
				disconnect();
			}
			if ("status".equalsIgnoreCase(command)) {
				if (!shouldConnect())
					sendEventTuple(EVENT_TYPE_STATUS, sbd2sbdAdapter.getName(), EVENT_ACTION_DOWN, "Waiting for user connect command.");
				else if (connected() == null)
					sendEventTuple(EVENT_TYPE_STATUS, sbd2sbdAdapter.getName(), EVENT_ACTION_DOWN, "Attempting to connect: " + getUri());
				else 
					sendEventTuple(EVENT_TYPE_STATUS, sbd2sbdAdapter.getName(), EVENT_ACTION_UP, "Connected to: " + getUri());
			}
		} catch (Exception e) {
			logger.warn(sbd2sbdAdapter.getName(), e);
		}
	}

	/**
	 * Always leaves client null, even when closing throws; such errors are logged at info and not
	 * propagated.
	 */
	private void close() {
		synchronized (lock) {
			try {
				final StreamBaseClient c = client;
				if (c != null)
					c.close();
			} catch (StreamBaseException e) {
				Msg.debug(e);
				Msg.info("{0}{1} exception closing connection to SBD: {2}",
						new Object[] { sbd2sbdAdapter.getAdapterPrefix(), uri, e.getMessage() });
			} finally {
				client = null;
			}
		}
	}
	
	/**
	 * Attempts to re-connect to the remote SBD, waiting the reconnect interval
	 * between attempts.
	 *
	 * @return True if we successfully reconnected, false if we weren't reconnected.
	 */
	public boolean reconnect() {
		// A zero interval means no retry, so the method returns false at once.
		if( !shouldReconnect() )
			return false;

		boolean tryConnecting = true;
		while( sbd2sbdAdapter.shouldRun() ){
			if (isEnableControlPort()) {
				synchronized(shouldConnectLock) {
					// With a control port, each pass rereads the flag; while it is off, no attempt
					// is made but the pass still sleeps.
					tryConnecting = commandPortShouldConnect;
				}
			}

			long connectStartTime = System.currentTimeMillis();
			if( tryConnecting ) {
				connect();

				if (connected() != null)	//Connection successful
					return true;
			}

			// Sleeps the rest of the interval after the attempt. With 5000 ms and an attempt
			// taking 1200 ms, it waits 3800 ms; an attempt over 5000 ms gives no wait.
			long sleepTime = getReconnectIntervalIntMsec() - (System.currentTimeMillis() - connectStartTime);
			if(sleepTime > 0) {
				if (logger.isDebugEnabled())  {
					logger.debug(String.format("%s%s waiting %d msec to reconnect",
							sbd2sbdAdapter.getAdapterPrefix(), uri, sleepTime));
				}
				try {
					synchronized(shouldConnectLock) {
						// Waiting on this monitor lets a connect command or shutdown cut the sleep
						// short.
						shouldConnectLock.wait(sleepTime);
					}
				} catch (InterruptedException ignored) {}
			}
		}
		// Reached only after shouldRun turns false.
		return (connected() != null);
	}

	/**
	 * Disconnect from the external sbd.
	 * If we're actually connected, we cleanup.
	 *
	 * @param sendEventTuple whether to send a connection down event
	 * @return True if we disconnect or cleanup something, false otherwise
	 */
	public boolean disconnect(boolean sendEventTuple) {
		// Returns whether a client was present. The disconnected hook runs only in that case, even
		// if close throws. The down event is sent whenever requested, connected or not.
		synchronized (lock) {
			boolean ret;
			if ( client != null ) {
				if( logger.isDebugEnabled() )
					logger.debug( String.format( "%s%s cleaning up", sbd2sbdAdapter.getAdapterPrefix(), uri) );

				try {
					close();
				}
				finally {
					sbd2sbdAdapter.disconnected();
				}

				ret = true;
			}
			else
				ret = false;
			
			if (sendEventTuple)
				sendConnectionUpEventTuple(false);
			return ret;
		}
	}
	
	public boolean disconnect() {
		return disconnect(true);
	}

	/**
	 * The control-port schema must be a single string field named "command". Stream names must be
	 * non-empty and unique. An explicit URI excludes the other connection fields, and each
	 * authentication type has its own required and forbidden credentials.
	 */
	public void typecheck(Operator operator) throws TypecheckException {
		Set<String> streamNames = new HashSet<String>();
		if (isEnableControlPort()) {
			//Make sure the user-provided schema is what we expect.
			this.controlPort = sbd2sbdAdapter.getControlPort().port;
			Schema cs = sbd2sbdAdapter.getControlPort().getTypecheckSchema();
			AdapterUtil.validateSchema(operator, createControlPortSchema(""), cs, true, 0, "control");
		}

		for (StreamInfo info : sbd2sbdAdapter.getStreams()) {
			info.typecheck();

			// HashSet.add returns false for a name already seen, which marks the duplicate.
			if (!streamNames.add(info.streamName()))
				throw new TypecheckException(operator.getLocation(), Msg.format("Duplicate stream defined: {0}", new Object[] { info.streamName() }));
		}

		if (!Util.isEmpty(explicitURI)) {
			if (!Util.isEmpty(hostName) || !Util.isEmpty(containerName) 
					|| !Util.isEmpty(userName) || !Util.isEmpty(keystore) || !Util.isEmpty(password)) {
				throw new TypecheckException(operator.getLocation(), 
						"When an explicit URI is supplied, host name, port, container, user name, keystore, and password must not be specified");
			}
		} else {
			// Without authentication, no credentials may be given; basic authentication needs a
			// user name and no keystore; client certificates need SSL, a keystore and no user
			// name.
			if (authnType.compareTo(Common.NO_AUTHN) == 0) {
				if (!Util.isEmpty(userName))
					throw new TypecheckException(operator.getLocation(), 
					"User name is valid only when authentication is specified");
				if (!Util.isEmpty(keystore))
					throw new TypecheckException(operator.getLocation(), 
					"Keystore name must not be specified in conjunction with no authentication");
				if (!Util.isEmpty(password))
					throw new TypecheckException(operator.getLocation(), 
					"Password must not be specified in conjunction with no authentication");
			} else if (authnType.compareTo(Common.BASIC_AUTHN) == 0) {
				if (Util.isEmpty(userName))
					throw new TypecheckException(operator.getLocation(), "No user name was specified");
				if (!Util.isEmpty(keystore))
					throw new TypecheckException(operator.getLocation(), "Keystore name must not be specified in conjunction with basic authentication");
			} else if (authnType.compareTo(Common.CLIENT_CERT_AUTHN) == 0) {
				if (!useSSL)
					throw new TypecheckException(operator.getLocation(), "Use of client certificates requires that SSL be enabled");
				if (Util.isEmpty(keystore))
					throw new TypecheckException(operator.getLocation(), "No keystore name was specified");
				if (!Util.isEmpty(userName))
					throw new TypecheckException(operator.getLocation(), "User name must not be specified in conjunction with client certificate authentication");
			} 
		}
	}

	/**
	 * typecheck passes an empty prefix, giving the name "ControlSchema".
	 */
	public Schema createControlPortSchema(String mainName) {
		return new Schema(mainName + "ControlSchema", 
				new Schema.Field[] { new Schema.Field("command", CompleteDataType.forString() ) } );
	}

	public boolean shouldReconnect() {
		// For example, 0 seconds gives 0 ms, so there is no reconnect.
		return getReconnectIntervalIntMsec() > 0;
	}

	public boolean shouldConnect() {
		synchronized(shouldConnectLock) {
			return commandPortShouldConnect;
		}
	}
	
	/**
	 * Returns the previous value. The notify wakes a thread waiting in the Reconnector or
	 * reconnect so it acts on the change promptly.
	 */
	public boolean setShouldConnect(boolean shouldConnect) {
		boolean old;
		synchronized(shouldConnectLock) {
			old = commandPortShouldConnect;
			commandPortShouldConnect = shouldConnect;
			shouldConnectLock.notify();
		}
		return old;
	}
	
	/**
	 * Indicates if the main SBD2SBD adapter is connected
	 * @return the StreamBaseClient if connected, null if not currently connected.
	 */
	public StreamBaseClient connected() {
		// Copies the volatile field once so the null test and isConnected act on the same instance
		// even if another thread clears client.
		final StreamBaseClient cl = client;
		return cl != null && cl.isConnected() ? cl : null;
	}
	
	public long getReconnectIntervalIntMsec() {
		// For example, 5 seconds gives 5000 ms.
		return reconnectIntervalSeconds * 1000;
	}

	public Schema createEventOutputSchema() {
		// Four string fields in fixed order with a null schema name, matching the names used when
		// events are filled.
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();

		fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_EVENT_TYPE_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_OBJECT_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_ACTION_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_INFO_FIELD_NAME));

		return new Schema(null, fields);
	}

	public Tuple createEventTuple(String eventType, String object, String action, String info) {
		// eventOutputSchema must be set first. A field error is logged and the partly filled tuple
		// is still returned.
		Tuple tuple = eventOutputSchema.createTuple();

		try {
			tuple.clear();
			setTupleStringField(tuple, EVENT_STREAM_EVENT_TYPE_FIELD_NAME, eventType);
			setTupleStringField(tuple, EVENT_STREAM_OBJECT_FIELD_NAME, object);
			setTupleStringField(tuple, EVENT_STREAM_ACTION_FIELD_NAME, action);
			setTupleStringField(tuple, EVENT_STREAM_INFO_FIELD_NAME, info);
		}
		catch( Exception e ){
			logger.warn( "Error creating event tuple, " + e );
		}

		return tuple;
	}
	
	private void setTupleStringField(Tuple tuple, String fieldName, String value) throws Exception {
		Schema.Field field = tuple.getSchema().getField(fieldName);
		setTupleStringField(tuple, field, value);
    }

	private void setTupleStringField(Tuple tuple, Schema.Field field, String value) throws Exception {
		// A null value skips the set and leaves the field as it was.
		if (value != null)
			tuple.setString(field, value);
    }
	
	public long getReconnectIntervalSeconds() {
		return reconnectIntervalSeconds;
	}

	public void setReconnectIntervalSeconds(long reconnectIntervalSeconds) {
		this.reconnectIntervalSeconds = reconnectIntervalSeconds;
	}
	
	public String getKeystore() {
		return keystore;
	}

	public void setKeystore(String store) {
		this.keystore = store;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String name) {
		this.userName = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String userPassword) {
		this.password = userPassword;
	}

	public String getAuthnType() {
		return authnType;
	}

	public void setAuthnType(String authnType) {
		this.authnType = authnType;
	}

	public String getExplicitURI() {
		return explicitURI;
	}

	public void setExplicitURI(String explicitURI) {
		this.explicitURI = explicitURI;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public String getContainerName() {
		// An empty or unset container name falls back to "default".
		return Util.isEmpty(containerName) ? "default" : containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
	
	public String getSchemaMatching() {
		return schemaMatching;
	}

	public void setSchemaMatching(String schemaMatching) {
		this.schemaMatching = schemaMatching;
	}

	public int getPort() {
		return hostPort;
	}

	public void setPort(int port) {
		this.hostPort = port;
	}

	public String getHostName() {
		// An empty or unset host falls back to localhost.
		return Util.isEmpty(hostName) ? DEFAULT_HOST : hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public StreamBaseClient getClient() {
		return client;
	}

	public StreamBaseURI getUri() {
		return uri;
	}
	
	public boolean isEnableEventPort() {
		return enableEventPort;
	}

	public void setEnableEventPort(boolean enableEventPort) {
		this.enableEventPort = enableEventPort;
	}
	
	public boolean schemasHaveSameFieldTypes(int port) {
		// Reads the flag that checkSchemas stored for the stream at this list index.
		return sbd2sbdAdapter.getStreams().get(port).haveSameFieldTypesImpl;
	}

	public boolean isConnectOnInit() {
		return connectOnInit;
	}

	public void setConnectOnInit(boolean connectOnInit) {
		this.connectOnInit = connectOnInit;
	}

	public boolean isEnableControlPort() {
		return enableControlPort;
	}

	public void setEnableControlPort(boolean enableControlPort) {
		this.enableControlPort = enableControlPort;
	}

	public Operator.LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Operator.LogLevel level) {
		this.logLevel = level;
	}

	/**
	 * Sets the logger that will receive log messages from the Common class.
	 * The owner of the Common class must supply this.
	 * @param logger
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public int getControlPort() {
		return controlPort;
	}

	/**
	 * Compares each stream's runtime schema with the remote one and records the result for
	 * setupTupleCopier. Exact matching throws on a mismatch with both schemas in the message.
	 * Loose matching only records it, so copies fall back to by-name.
	 */
	public void checkSchemas() throws StreamBaseException {
		for (StreamInfo info : sbd2sbdAdapter.getStreams()) {
			Schema otherSchema = info.remoteStreamProperties().getSchema();
			
			Schema thisSchema = info.runtimeSchema();
			boolean sameFieldTypes = thisSchema.sameFieldTypes(otherSchema);
			info.haveSameFieldTypesImpl = sameFieldTypes;
			if (getSchemaMatching().equals(STRICTNESS_TYPES_EXACT_MATCH) && !sameFieldTypes ) {
				throw new StreamBaseException("The schema of stream '" + info.streamName + 
						"' in the other SBD at '" + getUri() + "' is: '" + 
						otherSchema.toHumanString() + "', which does not match the configured schema for this adapter '" + 
						thisSchema.toHumanString() + "'");
			}
		}
	}
	
	/**
	 * Does nothing when the event port is off. It builds the tuple from the operator's runtime
	 * schema for the event port, not from eventOutputSchema. Failures are logged rather than
	 * thrown so that connection handling continues.
	 */
	public void sendEventTuple( String Type, String object, String action, String info) {
		if (isEnableEventPort()) {
			try {
				Tuple eventTuple = sbd2sbdAdapter.getSBD2SBDOperator().getRuntimeOutputSchema(sbd2sbdAdapter.getEventOutputPort()).createTuple();

				setTupleStringField(eventTuple, EVENT_STREAM_EVENT_TYPE_FIELD_NAME, Type);
				setTupleStringField(eventTuple, EVENT_STREAM_OBJECT_FIELD_NAME, object);
				setTupleStringField(eventTuple, EVENT_STREAM_ACTION_FIELD_NAME, action);
				setTupleStringField(eventTuple, EVENT_STREAM_INFO_FIELD_NAME, info);
				sbd2sbdAdapter.getSBD2SBDOperator().sendOutput(sbd2sbdAdapter.getEventOutputPort(), eventTuple);
			} catch (Exception e) {
				if (logger.isDebugEnabled())
					logger.debug("", e);
				logger.warn(sbd2sbdAdapter.getAdapterPrefix() + "Error sending event tuple downstream: " + e );
			}
		}
	}	
	
	public void sendConnectionEventTuple( String connectionName, String connectionType, String eventType) {
		// For example, URI u with type "Open" and event "Up" gives the info "Connection to u is
		// Open".
		sendEventTuple(EVENT_TYPE_CONNECTION, connectionName, eventType, "Connection to " + connectionName + " is " + connectionType );
	}
	
	/**
	 * Sends a connection event tuple for the main URI and logs the
	 * connection state for each stream.
	 */
	private void sendConnectionUpEventTuple(boolean up) {
		// Sends one event for the whole URI, then logs each stream using the URI rendered with
		// that stream's name.
		sendConnectionEventTuple(getUri().toString(), up ? CONNECTION_TYPE_OPEN : CONNECTION_TYPE_CLOSED , up ? EVENT_ACTION_UP : EVENT_ACTION_DOWN);
		for (StreamInfo stream : sbd2sbdAdapter.getStreams()) {
			if (up)
				logger.info(String.format("Connection up to %s", getUri().toString(stream.streamName)));
			else
				logger.warn(String.format("Connection down to %s", getUri().toString(stream.streamName)));		
		}
	}
	
}
