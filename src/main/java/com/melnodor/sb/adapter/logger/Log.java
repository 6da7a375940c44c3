package com.melnodor.sb.adapter.logger;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This operator logs incoming tuples to the standard StreamBase logging system.
 * 
 */
public class Log extends OutputAdapter implements Parameterizable {
	public static enum LoggerFormatType {
		CSV("CSV"),

		JSON("JSON");

		private final String rep;

		LoggerFormatType(String r) {
			rep = r;
		}

		@Override
		public String toString() {
			return rep;
		}
	}

	public static enum CustomFormatTypeCSV {
		BASIC("Basic"),

		EXPRESSION("Expression");

		private final String rep;

		CustomFormatTypeCSV(String r) {
			rep = r;
		}

		@Override
		public String toString() {
			return rep;
		}
	}

	public static enum MessageIdentifierType {
		EVENTFLOWNAME("Use EventFlow Name"),

		/**
		 * FIXNAME displays as "Basic", the same text as CustomFormatTypeCSV.BASIC.
		 */
		FIXNAME("Basic"),

		EXPRESSION("Expression");

		private final String rep;

		MessageIdentifierType(String r) {
			rep = r;
		}

		@Override
		public String toString() {
			return rep;
		}
	}

	public static enum EncodeSubTypeJSON {
		MAP("Map"), LIST("List");
		private final String rep;

		EncodeSubTypeJSON(String r) {
			rep = r;
		}

		@Override
		public String toString() {
			return rep;
		}

	}

	/**
	 * Constant names are the exact strings accepted by the logLevel property.
	 */
	protected static enum LogLevel {
		Error, Warn, Info, Debug, Trace
	}

	private static Map<String, LogLevel> logLevelMap = new HashMap<String, LogLevel>();
	static {
		for (LogLevel logLevel : LogLevel.values()) {
			// Keys are lowercase so override field values match regardless of case: "WARN" and
			// "warn" both give Warn.
			logLevelMap.put(logLevel.name().toLowerCase(), logLevel);
		}
	}

	public static final long serialVersionUID = 1208463766870L;

	private static final String DEFAULT_LOGGER_NAME = "Logger";

	// Target slf4j logger
	private Logger logger;

	private final String shortDisplayName = "Log Adapter";
	private final String displayName = "TIBCO StreamBase Log File Output Adapter";

	// Log level which tuples should be logged at, parsed from string in
	// .sbapp for efficiency
	private LogLevel logLevelEnum;

	// Regexs for checking if a custom format is numerical or alphabetical fields
	private static String numberCheckRegex = "\\{[0-9]+.*?[,\\}]";
	/**
	 * Matches any brace reference up to the first ',' or '}'. Examples are "{name}" and "{0}".
	 */
	private static String alphaCheckRegex = "\\{.*?[,\\}]";

	public static final int LOGGER_DATA_INPUT_PORT = 0;
	public static final int LOGGER_OUTPUT_PORT = 0;

	private final String LOG_ADAPTER_SHARED_OBJECT_KEY = "LogAdapterAsyncHandler";

	private LoggerFormatType loggerFormatType;
	private boolean emitLoggedTuples = true;
	private boolean compressFrequentMessages = false;
	private double compressMaxWindowSize = 5.0;
	private boolean compressIgnoreTimestampFields = true;
	private boolean asyncEnabled = false;
	private boolean moduleQualifiedEventFlowName = false;
	private String logLevel;
	private String logLevelOverrideFieldName;
	private boolean quoteNullStrings;

	private MessageIdentifierType messageIdentifierType;
	private String messageIdentifier;
	private String messageIdentifierExpression;
	/**
	 * The name of the current logger in expression mode, used to avoid repeated lookups.
	 */
	private String currentMessageIdentifier;

	private String messagePrefix;
	private boolean verbose;
	private boolean hexEncodeBlobs;
	private CustomFormatTypeCSV customFormatType;
	private String customFormat;
	private String customFormatExpression;

	private boolean includeNullFields;
	private boolean timestampAsLong;
	private String timestampFormat;
	private EncodeSubTypeJSON encodeSubType;
	private EnumSet<TupleJSONUtil.Options> jsonOptions;

	/**
	 * This is a shared argument buffer that is overwritten on each BASIC custom-format log.
	 */
	private Object[] outputArgs = null;
	private int fieldCount;

	/**
	 * prevLogItem is guarded by prevLogItemLock. It is read and cleared on the timer thread.
	 */
	private LogItem prevLogItem = null;
	private Object prevLogItemLock = new Object();
	private Timer prevLogItemTimer = null;

	private boolean reuse = false;
	private AsyncLogger asyncLogger = null;

	// The (string) field of the input schema named by logLevelOverrideFieldName,
	// whose value gives the log level at which to log each tuple. If the field's
	// value is null or not a valid level, the configured level (#logLevel) is used
	private Schema.Field logLevelOverrideField = null;

	/**
	 * Set in typecheck and replaced in init by the runtime schema. reformatRef reads field
	 * positions from it.
	 */
	private Schema inputSchema = null;

	public Log() {
		setPortHints(1, 1);
		setShortDisplayName(shortDisplayName);
		setDisplayName(displayName);
		setDisplayDescription("The Log File Output Adapter is an embedded adapter that "
				+ "sends its input tuples to both its output port (if configured to do so) "
				+ "and to the currently configured StreamBase Java logging system");

		setMessageIdentifierType(MessageIdentifierType.EVENTFLOWNAME);
		setLogLevel(LogLevel.Info.toString());
		setLoggerFormatType(LoggerFormatType.CSV);
		this.setHexEncodeBlobs(false);
		this.setAsyncEnabled(true);
		this.setCompressFrequentMessages(false);
		this.setCompressMaxWindowSize(5.0); // default 5 seconds
		this.setCompressIgnoreTimestampFields(true);
		this.setEmitLoggedTuples(true);
		this.setVerbose(false);
		this.setQuoteNullStrings(true);
		this.setCustomFormatType(CustomFormatTypeCSV.BASIC);

		this.setIncludeNullFields(false);
		this.setTimestampAsLong(false);
		this.setTimestampFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		this.setEncodeSubType(EncodeSubTypeJSON.MAP);
	}

	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		// The output port exists only when logged tuples are emitted. This matches the output
		// schema set in typecheck.
		return new PortCounts(1, emitLoggedTuples ? 1 : 0);
	}

	/**
	 * @return Number of entries currently in the output async logging queue.
	 *         If output async logging is not enabled this
	 *         will always return 0
	 */
	public int size() {
		if (this.asyncLogger == null) {
			return 0;
		}
		return this.asyncLogger.size();
	}

	@Override
	public URL getIconResource(IconKind iconType) {
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return this.getClass().getResource("log_24x24.png");
		case PALETTE_ICON_LARGE:
			return this.getClass().getResource("log_32x32.png");
		case PALETTE_ICON_SMALL:
			return this.getClass().getResource("log_16x16.png");
		}
		return null;
	}

	/**
	 * Retrieve the schema of this operator's output streams, based on the
	 * provided input streams.
	 */
	@Override
	public void typecheck() throws TypecheckException {
		requireInputPortCount(1);

		try {
			// valueOf is case-sensitive, so the logLevel property must be an exact constant name
			// such as "Info". The per-tuple override field is matched ignoring case.
			logLevelEnum = LogLevel.valueOf(this.logLevel);
		} catch (IllegalArgumentException e) {
			throw new PropertyTypecheckException(this, "logLevel", Msg.format("\"{0}\" is not a valid log level",
					new Object[] { this.logLevel }));
		}

		inputSchema = this.getTypecheckInputSchema(LOGGER_DATA_INPUT_PORT);

		// Validate input-schema-field-related items
		if (loggerFormatType == LoggerFormatType.CSV) {
			// Validate field references contained within the custom log message
			if (!Util.isEmpty(this.getCustomFormat()) && customFormatType == CustomFormatTypeCSV.BASIC) {
				// Size the shared argument buffer to the schema. performLogCSV fills it by field
				// index for every BASIC custom-format log.
				fieldCount = this.inputSchema.getFieldCount();
				outputArgs = new Object[fieldCount];
			}

			String checkFormat = this.getCustomFormat();
			try {
				if (!this.getVerbose()) {
					if (!Util.isEmpty(this.getCustomFormat()) && customFormatType == CustomFormatTypeCSV.BASIC) {
						checkFormat = checkReformatCustomFormat(checkFormat);

						// This call validates the pattern. An IllegalArgumentException from it is
						// reported by the catch below as invalid custom format parameters.
						Msg.format(checkFormat, outputArgs);

						Pattern pattern = Pattern.compile(numberCheckRegex, Pattern.DOTALL);
						Matcher matcherNum = pattern.matcher(checkFormat);
						// Every positional ref must lie in [0, fieldCount). With 3 fields, "{3}"
						// is rejected. The braces and comma are blanked, so "{12," is parsed as
						// 12. Text after the digits, as in "{0x}", fails parsing and is reported
						// as an invalid parameter.
						while (matcherNum.find()) {
							try {
								Integer testValue = Integer.valueOf(
										matcherNum.group().replace('{', ' ').replace('}', ' ').replace(',', ' ').trim()
										);
								if (testValue < 0 || testValue >= fieldCount) {
									throw new PropertyTypecheckException(
											this,
											"customFormat",
											String.format(
													"The custom format parameter %s is invalid",
													testValue));
								}
							}
							catch (NumberFormatException ne) {
								throw new PropertyTypecheckException(
										this,
										"customFormat",
										String.format(
												"The custom format has an invalid parameter %s",
												matcherNum.group()));
							}
						}
					}
				}
			} catch (IllegalArgumentException e) {
				throw new PropertyTypecheckException(this, "customFormat",
						String.format("The custom format has invalid parameters.", checkFormat));
			}
		}

		// Fixed-name mode needs a logger name.
		if (Util.isEmpty(this.messageIdentifier) && this.messageIdentifierType == MessageIdentifierType.FIXNAME) {
			throw new PropertyTypecheckException(this, "messageIdentifier",
					"If Use Fixed Logger Name was selected, a logger Name must be specified");
		}
		if (!Util.isEmpty(logLevelOverrideFieldName)) {
			try {
				logLevelOverrideField = this.inputSchema.getField(logLevelOverrideFieldName);
				// The override field must be a string, since its value is read with getString.
				if (logLevelOverrideField.getDataType() != DataType.STRING) {
					throw new PropertyTypecheckException(this, "logLevelOverrideFieldName", String.format(
							"Field '%s' must be of type '%s'",
							logLevelOverrideFieldName,
							DataType.STRING.getName()));
				}
			} catch (TupleException e) {
				throw new PropertyTypecheckException(this, "logLevelOverrideFieldName", String.format(
						"No field named '%s' is present in input schema",
						logLevelOverrideFieldName));
			}
		}

		if (emitLoggedTuples) {
			// Output is the input schema unchanged, because this operator passes tuples through.
			setOutputSchema(LOGGER_OUTPUT_PORT, inputSchema);
		}

		if (compressFrequentMessages) {
			// The window timer needs a period of at least one millisecond.
			if ((long) (compressMaxWindowSize * 1000.0) < 1) {
				throw new PropertyTypecheckException(this, "compressMaxWindowSize",
						String.format("The max window size must be at least 0.001 seconds"));
			}
		}
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();

		inputSchema = this.getRuntimeInputSchema(LOGGER_DATA_INPUT_PORT);

		if (this.messageIdentifierType == MessageIdentifierType.FIXNAME) {
			logger = LoggerFactory.getLogger(messageIdentifier);
		} else if (this.messageIdentifierType == MessageIdentifierType.EVENTFLOWNAME
				&& !this.moduleQualifiedEventFlowName) {
			String fullName = this.getFullyQualifiedName();
			// Keep only the text after the last dot. "a.b.Log1" becomes "Log1", and a name with no
			// dot is used whole.
			logger = LoggerFactory.getLogger(fullName.substring(fullName.lastIndexOf(".") + 1));
		} else if (this.messageIdentifierType == MessageIdentifierType.EVENTFLOWNAME
				&& this.moduleQualifiedEventFlowName) {
			logger = LoggerFactory.getLogger(this.getFullyQualifiedName());
		} else if (this.messageIdentifierType == MessageIdentifierType.EXPRESSION) {
			if (Util.isEmpty(this.messageIdentifierExpression)) {
				// With no expression the logger is named "Logger". Otherwise the expression value
				// is the name. The logger is looked up again only when that name differs from
				// currentMessageIdentifier.
				if (Util.isEmpty(currentMessageIdentifier) || !(currentMessageIdentifier.equals(DEFAULT_LOGGER_NAME))) {
					currentMessageIdentifier = DEFAULT_LOGGER_NAME;
					logger = LoggerFactory.getLogger(currentMessageIdentifier);
				}
			} else {
				if (!this.messageIdentifierExpression.equals(currentMessageIdentifier)) {
					currentMessageIdentifier = this.messageIdentifierExpression;
					logger = LoggerFactory.getLogger(currentMessageIdentifier);
				}
			}			
		}


		// This system property forces async logging on regardless of the asyncEnabled setting.
		if (Util.getBooleanSystemProperty("streambase.log-adapter-async", false)) {
			asyncEnabled = true;
		}

		if (this.asyncEnabled) {
			// One AsyncLogger is shared by all Log operators through the shared object key. The
			// first operator to init creates and registers it.
			Operator.SharedObjectManager sharedObjectManager = this.getRuntimeEnvironment().getSharedObjectManager();
			asyncLogger = (AsyncLogger) sharedObjectManager.getSharedObject(LOG_ADAPTER_SHARED_OBJECT_KEY);
			if (asyncLogger == null) {
				asyncLogger = new AsyncLogger();
				sharedObjectManager.registerSharedObject(LOG_ADAPTER_SHARED_OBJECT_KEY, asyncLogger);
			}
		}

		if (loggerFormatType == LoggerFormatType.CSV) {
			// If we're not in verbose mode and the format type is basic, we
			// have to reformat the custom format string so we can pass it to Msg.format
			// before logging it
			if (!this.isVerbose() && !Util.isEmpty(this.getCustomFormat())
					&& this.getCustomFormatType() == CustomFormatTypeCSV.BASIC) {
				// Named refs are turned into positions once here, so the per-tuple Msg.format sees
				// only numeric refs.
				this.setCustomFormat(checkReformatCustomFormat(this.getCustomFormat()));
			}
		}

		if (!Util.isEmpty(logLevelOverrideFieldName)) {
			// Resolve the field again against the runtime schema. Typecheck resolved it against
			// the typecheck schema.
			logLevelOverrideField = this.inputSchema.getField(logLevelOverrideFieldName);
		}

		// Tuple reuse is reported only when no reference to the tuple can outlive processTuple.
		// The async path keeps the tuple in a queued LogItem. An override field or an enabled
		// configured level can lead to the tuple being logged. When the configured level is
		// disabled and there is no override, getLevelToLogAt always returns null and nothing is
		// logged.
		reuse = !this.asyncEnabled
				&& logLevelOverrideField == null
				&& !logLevelEffective();

		if (loggerFormatType == LoggerFormatType.JSON) {
			// jsonOptions is built only for JSON and stays null for CSV.
			jsonOptions = getJSONOptions();
		}
	}

	/**
	 * numberCheckRegex matches only positional refs, and alphaCheckRegex matches every ref. A
	 * difference in the two counts means at least one named ref exists. For example, "{0} {name}"
	 * gives 1 against 2, so the format is reformatted.
	 */
	private String checkReformatCustomFormat(String checkFormat) {
		// Check to see if the custom format is composed of numerical references
		// ( i.e. {0}, etc...) -- if it is NOT (i.e. it is {alpha}, etc...) we
		// then
		// have to reformat the custom format string so we can pass it to
		// Msg.format
		// before logging it
		int numCount = getRegexMatchCount(numberCheckRegex, checkFormat);
		int allCount = getRegexMatchCount(alphaCheckRegex, checkFormat);
		if (numCount != allCount) {
			return this.reformat(checkFormat);
		}
		return checkFormat;
	}

	/**
	 * Counts matches of the pattern in the configured custom format.
	 */
	private int getRegexMatchCount(String patternToMatch, String matchAgainst) {
		Pattern pattern = Pattern.compile(patternToMatch, Pattern.DOTALL);
		Matcher matcherNum = pattern.matcher(this.getCustomFormat());
		int count = 0;
		while (matcherNum.find()) {
			count++;
		}
		return count;
	}

	@Override
	public boolean isPassthruOperator() {
		return true;
	}

	@Override
	public boolean getReuseTuple() {
		return reuse;
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException {

		// This repeats the init logic for every tuple, so a changed messageIdentifierExpression
		// takes effect before this tuple is logged.
		if (this.messageIdentifierType == MessageIdentifierType.EXPRESSION) {
			if (Util.isEmpty(this.messageIdentifierExpression)) {
				if (Util.isEmpty(currentMessageIdentifier) || !(currentMessageIdentifier.equals(DEFAULT_LOGGER_NAME))) {
					currentMessageIdentifier = DEFAULT_LOGGER_NAME;
					logger = LoggerFactory.getLogger(currentMessageIdentifier);
				}
			} else {
				if (!this.messageIdentifierExpression.equals(currentMessageIdentifier)) {
					currentMessageIdentifier = this.messageIdentifierExpression;
					logger = LoggerFactory.getLogger(currentMessageIdentifier);
				}
			}
		}

		try {
			LogLevel level = getLevelToLogAt(tuple);
			if (level != null) {
				if (loggerFormatType == LoggerFormatType.CSV) {
					if (asyncEnabled) {
						// The LogItem keeps a reference to this tuple until the async queue
						// handles it.
						asyncLogger.getAsyncLogQueue().add(
								new LogItem(this, tuple, customFormatExpression, level));
					} else {
						try {
							this.logFormatCSV(this, tuple, customFormatExpression, level);
						} catch (CloneNotSupportedException e) {
							this.logger.error(String.format("Error cloning inbound tuple: %s", tuple.toString(true)));
						}
					}
				} else {
					if (asyncEnabled) {
						asyncLogger.getAsyncLogQueue().add(new LogItem(this, tuple, level));
					} else {
						try {
							this.logFormatJSON(this, tuple, level);
						} catch (CloneNotSupportedException e) {
							this.logger.error(String.format("Error cloning inbound tuple: %s", tuple.toString(true)));
						}
					}
				}				
			}

			if (emitLoggedTuples) {
				sendOutput(LOGGER_OUTPUT_PORT, tuple);
			}

		} catch (NullPointerException e) {
			System.err.println(String.format("NPE incurred sending tuple downstream: '%s'", tuple.toString(true)));
			e.printStackTrace();
			try {
				if (emitLoggedTuples) {
					sendOutput(LOGGER_OUTPUT_PORT, tuple);
					System.err.println(String.format(
							"NPE NOT incurred on second attempt to send tuple downstream: '%s'",
							tuple.toString(true)));
				}
			} catch (NullPointerException e1) {
				System.err.println(String.format(
						"NPE incurred on second attempt to send tuple downstream: '%s'",
						tuple.toString(true)));
				e.printStackTrace();				
			}
			throw e;
		}
	}

	public Logger getlogger() {
		return this.logger;
	}

	/**
	 * Create and start the timer that will log the prevLogItem once the timer
	 * expires
	 */
	private void startPrevousLogItemTimer() {
		// A new Timer is created for each window. The delay and period are both the window in
		// milliseconds, truncated by the cast, so 5.0 gives 5000 and 0.25 gives 250. The task
		// cancels itself and its timer after its first run, so it fires once and the timer's
		// thread ends.
		final Timer timer = new Timer();
		prevLogItemTimer = timer;
		long timeout = (long) (this.getCompressMaxWindowSize() * 1000.0);
		prevLogItemTimer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						// This uses the same lock as logFormatCSV and logFormatJSON, so a timer
						// flush never interleaves with a comparison or a swap of prevLogItem.
						synchronized (prevLogItemLock) {
							try {
								if (prevLogItem == null) {
									System.out.println("Error");
									return;
								}
								if (loggerFormatType == LoggerFormatType.CSV) {
									performLogCSV(
											prevLogItem.op, prevLogItem.tuple,
											prevLogItem.usageCount,
											prevLogItem.expressionMessage,
											prevLogItem.millisecondsSinceWindowStart(),
											prevLogItem.level);
								} else {
									performLogJSON(
											prevLogItem.op, prevLogItem.tuple,
											prevLogItem.usageCount,
											prevLogItem.millisecondsSinceWindowStart(),
											prevLogItem.level);
								}
							} catch (StreamBaseException e) {
								prevLogItem.op.getlogger().debug(prevLogItem.op.getName(), e);
								prevLogItem.op.getlogger().warn(Msg.format("{0}: problem committing log: {1}",
										prevLogItem.op.getName(),
										e.getMessage()));
							}
							// Clearing the held item makes the next tuple start a new window.
							prevLogItem = null;
							this.cancel();
							timer.cancel();
						}
					}
				},
				timeout, timeout);
	}

	/**
	 * How a tuple is compared with the held one: by index, ignoring timestamp fields when
	 * compressIgnoreTimestampFields is set.
	 */
	private EnumSet<TupleCopier.Options> compressCompareOptions() {
		return compressIgnoreTimestampFields
				? EnumSet.of(TupleCopier.Options.CopyByIndex, TupleCopier.Options.IgnoreTimestampFields)
				: EnumSet.of(TupleCopier.Options.CopyByIndex);
	}

	public void logFormatCSV(Log op, Tuple tuple, String expressionMessage, LogLevel level)
			throws StreamBaseException, CloneNotSupportedException {
		Tuple tupleToLog = tuple;
		String expressionMessageToLog = expressionMessage;
		LogLevel levelToLog = level;
		int usageCount = 0;
		long milliseconds = 0;

		// If the compress frequent messages option is on we need to do some
		// more work
		if (this.compressFrequentMessages) {
			// this we will lock on the log item... Therefore NO LONG RUNNING
			// CODE SHOULD BE DONE IN HERE
			synchronized (prevLogItemLock) {
				// This is the start of a compression window. The tuple is held rather than logged,
				// and is cloned so that later changes to the caller's tuple do not alter the held
				// copy. It is logged only when a different tuple arrives or the timer fires.
				if (prevLogItem == null) {
					// prevLogItem is null, so this is the beginning of our
					// timer window... lets clone this tuple, and then
					// start the timer
					prevLogItem = new LogItem(op, tuple.clone(), expressionMessage, level, 1);
					startPrevousLogItemTimer();
					return;
				}

				// tupleEquals returns null when the tuples match. Any other value means they
				// differ.
				String tupleEquals = TupleUtil.tupleEquals(prevLogItem.tuple, tuple, compressCompareOptions());

				if (tupleEquals == null) {
					// tuples are the same, up the count and move on
					prevLogItem.usageCount++;
					return;
				}
			
				// If the comparison result is not null, the tuples are not the same
				// so cancel our timer, and log the old tuple
				// with a frequency count of usageCount
				if (prevLogItemTimer != null) {
					prevLogItemTimer.cancel();
				}

				// Later on we are going to log the tuple (the OLD tuple)
				tupleToLog = prevLogItem.tuple;
				expressionMessageToLog = prevLogItem.expressionMessage;
				levelToLog = prevLogItem.level;
				usageCount = prevLogItem.usageCount;
				milliseconds = prevLogItem.millisecondsSinceWindowStart();

				// use the new tuple as the prevLogItem
				prevLogItem = new LogItem(op, tuple.clone(), expressionMessage, level, 1);

				// then start the new timer
				startPrevousLogItemTimer();
			}
		}

		// Without compression, usageCount is 0, so no "Occurred" suffix is added.
		performLogCSV(op, tupleToLog, usageCount, expressionMessageToLog, milliseconds, levelToLog);
	}

	public void logFormatJSON(Log op, Tuple tuple, LogLevel level)
			throws StreamBaseException, CloneNotSupportedException {
		Tuple tupleToLog = tuple;
		LogLevel levelToLog = level;
		int usageCount = 0;
		long milliseconds = 0;

		// If the compress frequent messages option is on we need to do some
		// more work
		if (this.compressFrequentMessages) {
			// this we will lock on the log item... Therefore NO LONG RUNNING
			// CODE SHOULD BE DONE IN HERE
			synchronized (prevLogItemLock) {
				// Same windowing as logFormatCSV. The first tuple is held and cloned, not logged.
				if (prevLogItem == null) {
					// prevLogItem is null, so this is the beginning of our
					// timer window... lets clone this tuple, and then
					// start the timer
					prevLogItem = new LogItem(op, tuple.clone(), level, 1);
					startPrevousLogItemTimer();
					return;
				}

				String tupleEquals = TupleUtil.tupleEquals(prevLogItem.tuple, tuple, compressCompareOptions());

				if (tupleEquals == null) {
					// tuples are the same, up the count and move on
					prevLogItem.usageCount++;
					return;
				}
			
				// If the comparison result is not null, the tuples are not the same
				// so cancel our timer, and log the old tuple
				// with a frequency count of usageCount
				if (prevLogItemTimer != null) {
					prevLogItemTimer.cancel();
				}

				// Later on we are going to log the tuple (the OLD tuple)
				tupleToLog = prevLogItem.tuple;
				levelToLog = prevLogItem.level;
				usageCount = prevLogItem.usageCount;
				milliseconds = prevLogItem.millisecondsSinceWindowStart();

				// use the new tuple as the prevLogItem
				prevLogItem = new LogItem(op, tuple.clone(), level, 1);

				// then start the new timer
				startPrevousLogItemTimer();
			}
		}

		performLogJSON(op, tupleToLog, usageCount, milliseconds, levelToLog);
	}

	private void performLogCSV(Log op, Tuple tupleToLog, int usageCount, String expressionMessageToLog,
			long milliseconds, LogLevel levelToLog) throws StreamBaseException {
		if (this.getVerbose()) {
			log(op, tupleToLog, levelToLog, usageCount, milliseconds);
		}
		else if(customFormatType == CustomFormatTypeCSV.EXPRESSION) {
			// Log the expression message instead
			if (Util.isEmpty(expressionMessageToLog)) {
				log(op, tupleToLog, levelToLog, usageCount, milliseconds);
			}
			else {
				if (this.compressFrequentMessages && usageCount > 1) {
					// We need to add additional error message to the expression
					expressionMessageToLog += String.format(
							" Occurred %s times in %s seconds",
							usageCount, op.getCompressMaxWindowSize());
				}							

				log(expressionMessageToLog, levelToLog);
			}
		}
		else if (customFormatType == CustomFormatTypeCSV.BASIC) {
			if (Util.isEmpty(this.getCustomFormat())) {
				log(op, tupleToLog, levelToLog, usageCount, milliseconds);
			}
			else {
				// Fill arguments by field index. fieldCount and outputArgs are set in typecheck
				// only for a non-empty BASIC custom format.
				// The buffer is shared with the window timer's thread, so it is filled and read
				// under its own lock.
				String formattedString;
				synchronized (this.outputArgs) {
					for (int i = 0; i < this.fieldCount; i++) {
						this.outputArgs[i] = tupleToLog.getField(i);
					}
					formattedString = Msg.format(this.getCustomFormat(), this.outputArgs);
				}

				if (this.compressFrequentMessages && usageCount > 1) {
					// We need to add additional error message to the expression
					formattedString += String.format(
							" Occurred %s times in %s seconds",
							usageCount, op.getCompressMaxWindowSize());
				}							

				log(formattedString, levelToLog);
			}
		}
		else {
			log(op, tupleToLog, levelToLog, usageCount, milliseconds);
		}
	}

	private void performLogJSON(Log op, Tuple tupleToLog, int usageCount, long milliseconds, LogLevel levelToLog)
			throws StreamBaseException {
		String out = TupleJSONUtil.toJSONString(tupleToLog, jsonOptions, timestampFormat);
		if (this.compressFrequentMessages && usageCount > 1) {
			// We need to add additional error message to the expression
			log(String.format("%s Occurred %s times in %s seconds",
					out, usageCount, op.getCompressMaxWindowSize()), levelToLog);
		}
		else {
			log(out, levelToLog);
		}
	}

	private void log(Log op, Tuple t, LogLevel level, int usageCount, long milliseconds) {
		String prefix = getMessagePrefix();
		// A null prefix is treated as empty.
		if (prefix == null) {
			prefix = "";
		}
		String out;
		if (this.hexEncodeBlobs) {
			out = t.toString(',', '"', verbose, verbose, "null", true, quoteNullStrings);
		} else {
			out = t.toString(verbose, quoteNullStrings);
		}
		if (this.compressFrequentMessages && usageCount > 1) {
			// We need to add additional error message to the expression
			log(String.format(
					"%s%s Occurred %s times in %s seconds",
					prefix,
					out, usageCount, op.getCompressMaxWindowSize()), level);
		}
		else {
			log(String.format("%s%s", prefix, out), level);
		}
	}

	private void log(String s, LogLevel level) {
		switch (level) {
		case Error:
			logger.error(s);
			break;
		case Info:
			logger.info(s);
			break;
		case Warn:
			logger.warn(s);
			break;
		case Debug:
			logger.debug(s);
			break;
		case Trace:
			logger.trace(s);
			break;
		}
	}

	// Return whether the current effective configured log level is enabled
	private boolean logLevelEffective() {
		// This needs logger from init and logLevelEnum from typecheck.
		switch (logLevelEnum) {
		case Error:
			return logger.isErrorEnabled();
		case Info:
			return logger.isInfoEnabled();
		case Warn:
			return logger.isWarnEnabled();
		case Debug:
			return logger.isDebugEnabled();
		case Trace:
			return logger.isTraceEnabled();
		default:
			throw new RuntimeException("No log level set");
		}
	}

	private LogLevel getLevelToLogAt(Tuple tuple) {
		LogLevel level = null;
		if (logLevelOverrideField != null) {
			// A null override value uses the configured level. An unknown value logs a warning on
			// every such tuple, then falls back to the configured level.
			if (!tuple.isNull(logLevelOverrideField)) {
				try {
					String overrideLevel = tuple.getString(logLevelOverrideField);
					level = logLevelMap.get(overrideLevel.toLowerCase());
					if (level == null) {
						logger.warn(
								String.format(
										"Input field '%s' contains an invalid log level '%s'. Valid values are: %s. " +
												"Logging will be done at log adapter's configued level of '%s'",
										logLevelOverrideFieldName,
										overrideLevel,
										Util.join(", ", LogLevel.values()),
										logLevelEnum.name()));
					}
				} catch (TupleException e) {
					// Not good - this should have been caught in typecheck
				}
			}
		}
		if (level == null) {
			level = logLevelEnum;
		}

		// Determine which are enabled. If the log level is not enabled we
		// return null as the level to log, indicating the do-not log case
		switch (level) {
		case Error:
			return logger.isErrorEnabled() ? level : null;
		case Info:
			return logger.isInfoEnabled() ? level : null;
		case Warn:
			return logger.isWarnEnabled() ? level : null;
		case Debug:
			return logger.isDebugEnabled() ? level : null;
		case Trace:
			return logger.isTraceEnabled() ? level : null;
		default:
			return null;
		}
	}

	/**
	 * Take customFormat as configured in properties, and replace stringified
	 * references with actual positional references for use in Msg.format
	 *
	 * @param customFormat
	 *            -- The format to be reformatted
	 * @return - A properly formatted custom format
	 */
	private String reformat(String customFormat) {
		// The loop copies the format character by character. After an unquoted '{' it skips
		// whitespace, reads the reference name and writes the field's index in its place. A single
		// quote toggles quoted text, so '{' inside quotes is copied as is. For schema (a, b), "{ b
		// } and '{a}'" becomes "{1} and '{a}'".
		try {
			String newFormat = "";
			boolean inEscapedSeq = false;
			boolean inRefFirstVal = false;
			for (int i = 0; i < customFormat.length(); i++) {
				Character curr = customFormat.charAt(i);
				switch (curr) {
				case '\'':
					inEscapedSeq = !inEscapedSeq;
					break;
				case '{':
					if (!inEscapedSeq) {
						inRefFirstVal = true;
					}
					break;
				}
				newFormat += curr;
				if (inRefFirstVal) {
					i = skipWhitespace(customFormat, i + 1);
					
					String formatSub = customFormat.substring(i);
					boolean isExotic = isExotic(formatSub);
					String reformatName = "";
					
					int endIndex = -1;
					int nextI = -1;
					
					if (isExotic) {
						
						// For a #"..." name, the whole token including its quotes is the name.
						// nextI skips whitespace after the closing quote.
						int index = customFormat.indexOf('"', i + 2); // Finds closing q for this name
						endIndex = index + 1;
						
						index = skipWhitespace(customFormat, endIndex) - 1; // Finds some further index after end
						nextI = index;

					} else {
						// For a plain name, the name ends at the first ',' or '}'. nextI is its
						// last character, so the loop's i++ lands on that delimiter and it gets
						// copied.
						endIndex = nextRBorComma(formatSub) + i;
						int index = endIndex - 1; // last character of the reference name
						nextI = index;

					}
					if (endIndex == -1) {
						return customFormat;
					}
					reformatName = customFormat.substring(i, endIndex);
					newFormat += reformatRef(reformatName);
					i = nextI;
					inRefFirstVal = false;
				}
			}
			return newFormat;
		} catch (Exception e) {
			return customFormat;
		}
	}

	/**
	 * Finds the earliest token which might possible indicate the end of the current
	 *  format ref.
	 * 
	 * @param substring
	 * @return -1 if no such token is found
	 */
	private int nextRBorComma(String substring) {
		// An example: "abc,number}" gives 3. A missing delimiter counts as the string length, and
		// -1 is returned only when both are missing.
		int idxComma = substring.indexOf(','); // found comma means format ref has args
		int idxRBrace = substring.indexOf('}'); // found rbrace means end of format ref
		if (idxRBrace == -1 && idxComma == -1) {
			return -1;
		}
		idxComma = idxComma == -1 ? substring.length() : idxComma;
		idxRBrace = idxRBrace == -1 ? substring.length() : idxRBrace;
		return Math.min(idxComma, idxRBrace);
	}

	/**
	 * Is the given form an exotically named reference? Assumes there are no leading whitespace.
	 * Callers should skipWhitespace before calling.
	 */
	private boolean isExotic(String form) {
		// The form must be at least two characters long. Otherwise charAt throws, and that is
		// caught in reformat.
		return form.charAt(0) == '#' && form.charAt(1) == '"' && form.indexOf('"', 2) != -1;
	}

	private int skipWhitespace(String customFormat, int i) {
		while (Character.isWhitespace(customFormat.charAt(i))) {
			i++;
		}
		return i;
	}

	/**
	 * Trims the given field name and replaces it with the index of that field in
	 * the input schema; returns the trimmed name if no such field exists
	 */
	private String reformatRef(String fieldName) {
		fieldName = fieldName.trim();
		Schema.Field[] fields = this.inputSchema.getFields();
		int start = 0;
		for (Schema.Field f : fields) {
			if (f.getName().equals(fieldName)) {
				return start + "";
			}
			start++;
		}
		return fieldName;
	}

	@Override
	public void postShutdown() {
		// Cancel before the superclass shutdown so no window flush is scheduled afterwards. The
		// pending held item is dropped with the task.
		if (this.prevLogItemTimer != null) {
			this.prevLogItemTimer.cancel();
			this.prevLogItemTimer = null;
		}
		super.postShutdown();
		Log4jFlusher.flush(logger);
	}

	private EnumSet<TupleJSONUtil.Options> getJSONOptions() {
		// EnumSet.of followed by clear yields an empty, mutable set of this enum type.
		EnumSet<TupleJSONUtil.Options> options = EnumSet.of(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS);
		options.clear();
		if (includeNullFields) {
			options.add(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS);
		}
		if (this.timestampAsLong) {
			options.add(TupleJSONUtil.Options.TIMESTAMP_AS_LONG);
		}

		// Exactly one of PREFER_LIST or PREFER_MAP is added. MAP and any other value get
		// PREFER_MAP.
		switch (encodeSubType) {
		case LIST:
			options.add(TupleJSONUtil.Options.PREFER_LIST);
			break;
		case MAP:
		default:
			options.add(TupleJSONUtil.Options.PREFER_MAP);
		}

		return options;
	}

	public LoggerFormatType getLoggerFormatType() {
		return loggerFormatType;
	}

	public void setLoggerFormatType(LoggerFormatType loggerFormatType) {
		this.loggerFormatType = loggerFormatType;
	}

	public MessageIdentifierType getMessageIdentifierType() {
		return messageIdentifierType;
	}

	public void setMessageIdentifierType(
			MessageIdentifierType messageIdentifierType) {
		this.messageIdentifierType = messageIdentifierType;
	}

	public String getMessageIdentifier() {
		return messageIdentifier;
	}

	public void setMessageIdentifier(String messageIdentifier) {
		this.messageIdentifier = messageIdentifier;
	}

	public String getMessageIdentifierExpression() {
		return messageIdentifierExpression;
	}

	public void setMessageIdentifierExpression(String messageIdentifierExpression) {
		this.messageIdentifierExpression = messageIdentifierExpression;
	}

	public boolean isModuleQualifiedEventFlowName() {
		return moduleQualifiedEventFlowName;
	}

	public void setModuleQualifiedEventFlowName(boolean moduleQualifiedEventFlowName) {
		this.moduleQualifiedEventFlowName = moduleQualifiedEventFlowName;
	}

	/* If a fixed name is selected for log selection mode */
	public boolean shouldEnableMessageIdentifier() {
		return this.messageIdentifierType == MessageIdentifierType.FIXNAME;
	}

	/* If Expression is selected for log selection mode */
	public boolean shouldEnableMessageIdentifierExpression() {
		return this.messageIdentifierType == MessageIdentifierType.EXPRESSION;
	}

	/* If the EventFlow name is selected for log selection mode */
	public boolean shouldEnableModuleQualifiedEventFlowName() {
		return this.messageIdentifierType == MessageIdentifierType.EVENTFLOWNAME;
	}

	public void setMessagePrefix(String messagePrefix) {
		this.messagePrefix = messagePrefix;
	}

	public String getMessagePrefix() {
		return messagePrefix;
	}

	public void setCustomFormatType(CustomFormatTypeCSV customFormatType) {
		this.customFormatType = customFormatType;
	}

	public CustomFormatTypeCSV getCustomFormatType() {
		return customFormatType;
	}

	public void setCustomFormat(String customFormat) {
		this.customFormat = customFormat;
	}

	public String getCustomFormat() {
		return customFormat;
	}

	public void setCustomFormatExpression(String customFormatExpression) {
		this.customFormatExpression = customFormatExpression;
	}

	public String getCustomFormatExpression() {
		return customFormatExpression;
	}

	public String getLogLevel() {
		return this.logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public boolean getAsyncEnabled() {
		return this.asyncEnabled;
	}

	public void setAsyncEnabled(boolean b) {
		this.asyncEnabled = b;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public boolean getVerbose() {
		return this.verbose;
	}

	public void setHexEncodeBlobs(boolean hexEncodeBlobs) {
		this.hexEncodeBlobs = hexEncodeBlobs;
	}

	public boolean getHexEncodeBlobs() {
		return this.hexEncodeBlobs;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public boolean isQuoteNullStrings() {
		return quoteNullStrings;
	}

	public void setQuoteNullStrings(boolean quoteNullStrings) {
		this.quoteNullStrings = quoteNullStrings;
	}

	public String getLogLevelOverrideFieldName() {
		return logLevelOverrideFieldName;
	}

	public void setLogLevelOverrideFieldName(String logLevelOverrideFieldName) {
		this.logLevelOverrideFieldName = logLevelOverrideFieldName;
	}

	public boolean isEmitLoggedTuples() {
		return emitLoggedTuples;
	}

	public void setEmitLoggedTuples(boolean emitLoggedTuples) {
		this.emitLoggedTuples = emitLoggedTuples;
	}

	public boolean isCompressFrequentMessages() {
		return compressFrequentMessages;
	}

	public void setCompressFrequentMessages(boolean compressFrequentMessages) {
		this.compressFrequentMessages = compressFrequentMessages;
	}

	public double getCompressMaxWindowSize() {
		return compressMaxWindowSize;
	}

	public void setCompressMaxWindowSize(double compressMaxWindowSize) {
		this.compressMaxWindowSize = compressMaxWindowSize;
	}

	public boolean shouldEnableCompressMaxWindowSize() {
		return this.compressFrequentMessages;
	}

	public boolean isCompressIgnoreTimestampFields() {
		return compressIgnoreTimestampFields;
	}

	public void setCompressIgnoreTimestampFields(boolean compressIgnoreTimestampFields) {
		this.compressIgnoreTimestampFields = compressIgnoreTimestampFields;
	}

	public boolean shouldEnableCompressIgnoreTimestampFields() {
		return this.compressFrequentMessages;
	}

	public boolean isIncludeNullFields() {
		return includeNullFields;
	}

	public void setIncludeNullFields(boolean includeNullFields) {
		this.includeNullFields = includeNullFields;
	}

	public boolean isTimestampAsLong() {
		return timestampAsLong;
	}

	public void setTimestampAsLong(boolean timestampAsLong) {
		this.timestampAsLong = timestampAsLong;
	}

	public String getTimestampFormat() {
		return timestampFormat;
	}

	public void setTimestampFormat(String timestampFormat) {
		this.timestampFormat = timestampFormat;
	}

	public EncodeSubTypeJSON getEncodeSubType() {
		return encodeSubType;
	}

	public void setEncodeSubType(EncodeSubTypeJSON encodeSubType) {
		this.encodeSubType = encodeSubType;
	}

	// Enable only for the CSV format
	public boolean shouldEnableHexEncodeBlobs() {
		return loggerFormatType == LoggerFormatType.CSV;
	}

	/*
	 * For the CSV format, if the basic custom format is empty OR Verbose is set to true
	 */
	public boolean shouldEnableMessagePrefix() {
		return loggerFormatType == LoggerFormatType.CSV && ((Util.isEmpty(this.customFormat) && this
				.getCustomFormatType() == CustomFormatTypeCSV.BASIC) || this.verbose);
	}

	public boolean shouldEnableVerbose() {
		return this.loggerFormatType == LoggerFormatType.CSV;
	}

	/* Disable if Verbose is set to true */
	public boolean shouldEnableCustomFormatType() {
		return this.loggerFormatType == LoggerFormatType.CSV && !this.verbose;
	}

	/* If Basic is selected for the custom format type */
	public boolean shouldEnableCustomFormat() {
		return this.loggerFormatType == LoggerFormatType.CSV && !this.verbose && this.getCustomFormatType() == CustomFormatTypeCSV.BASIC;
	}

	/* If Expression is selected for the custom format type */
	public boolean shouldEnableCustomFormatExpression() {
		return this.loggerFormatType == LoggerFormatType.CSV && !this.verbose && this.getCustomFormatType() == CustomFormatTypeCSV.EXPRESSION;
	}

	public boolean shouldEnableQuoteNullStrings() {
		return this.loggerFormatType == LoggerFormatType.CSV && this.verbose;
	}

	public boolean shouldEnableIncludeNullFields() {
		return this.loggerFormatType == LoggerFormatType.JSON;
	}

	public boolean shouldEnableTimestampAsLong() {
		return this.loggerFormatType == LoggerFormatType.JSON;
	}

	public boolean shouldEnableTimestampFormat() {
		return !this.timestampAsLong && this.loggerFormatType == LoggerFormatType.JSON;
	}

	public boolean shouldEnableEncodeSubType() {
		return this.loggerFormatType == LoggerFormatType.JSON;
	}
}
