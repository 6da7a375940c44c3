/*
 * Describes the Log operator's configurable properties: each name constant goes to a descriptor
 * together with Log.class, and chained calls set the label, help text, optional or deprecated
 * status and, for format-specific settings, the tab it appears on. getPropertyDescriptorsChecked
 * builds a fresh array in a fixed order, from log level and logger naming through format, async,
 * emit and compression settings, then the CSV tab, then the JSON tab. Labels starting with four
 * spaces mark settings that depend on the entry above them.
 */
package com.melnodor.sb.adapter.logger;

import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * The name constants are public so other code can use the same property strings; changing a value
 * changes the property name its descriptor reports for Log.
 */
public class LogBeanInfo extends SBSimpleBeanInfo {
	/**
	 * Offered as the five LogLevel values from Error down to Trace, passed as their toString
	 * forms.
	 */
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	/**
	 * Names an input tuple field whose value replaces the configured level, according to the
	 * descriptor's help text.
	 */
	public static final String LOG_LEVEL_OVERRIDE_FIELD_NAME_PROPERTY_NAME = "logLevelOverrideFieldName";
	/**
	 * Shown to users as Display Tuple Field Names on the CSV tab.
	 */
	public static final String VERVOSE_PROPERTY_NAME = "verbose";
	public static final String HEXBLOB_PROPERTY_NAME = "hexEncodeBlobs";
	/**
	 * Choices come from the Log.LoggerFormatType enum rather than a fixed string list like the log
	 * level.
	 */
	public static final String LOGGER_FORMAT_TYPE_PROPERTY_NAME = "loggerFormatType";
	/**
	 * Chooses among a fixed name, an expression or the EventFlow name; the next three constants
	 * supply the setting for each choice.
	 */
	public static final String MESSAGE_IDENTIFIER_TYPE_PROPERTY_NAME = "messageIdentifierType";
	public static final String MESSAGE_IDENTIFIER_PROPERTY_NAME = "messageIdentifier";
	/**
	 * Its help text says a null result falls back to the logger name Logger.
	 */
	public static final String MESSAGE_IDENTIFIER_EXPRESSION_PROPERTY_NAME = "messageIdentifierExpression";
	public static final String MODULE_QUALIFIED_EVENTFLOW_NAME_PROPERTY_NAME = "moduleQualifiedEventFlowName";
	/**
	 * The help text warns that asynchronous writes can lose messages if the server crashes.
	 */
	public static final String ASYNC_ENABLED_PROPERTY_NAME = "asyncEnabled";
	public static final String EMIT_LOGGED_TUPLES_PROPERTY_NAME = "emitLoggedTuples";
	/**
	 * Merges frequent similar messages into one with a repeat count; the two following constants
	 * tune this.
	 */
	public static final String COMPRESS_FREQUENT_MESSAGES_PROPERTY_NAME = "compressFrequentMessages";
	/**
	 * A number of seconds to wait for similar messages; larger values mean more can be lost on a
	 * crash.
	 */
	public static final String COMPRESS_MAX_WINDOWS_SIZE_PROPERTY_NAME = "compressMaxWindowSize";
	/**
	 * Its descriptor is marked deprecated instead of optional.
	 */
	public static final String COMPRESS_IGNORE_TIMESTAMP_FIELDS_PROPERTY_NAME = "compressIgnoreTimestampFields";
	/**
	 * A tab name rather than a property name, passed to UIHints.setTab to group the CSV-only
	 * settings that follow.
	 */
	public static final String CSV_TAB = "CSV";
	public static final String MESSAGE_PREFIX_PROPERTY_NAME = "messagePrefix";
	public static final String QUOTE_NULL_STRINGS_PROPERTY_NAME = "quoteNullStrings";
	/**
	 * Picks a Log.CustomFormatTypeCSV value; the help texts tie the pattern to Basic and the
	 * expression to Expression.
	 */
	public static final String CUSTOM_FORMAT_TYPE_PROPERTY_NAME = "customFormatType";
	/**
	 * A java.text.MessageFormat pattern whose argument indexes are zero-based tuple field
	 * positions, so {0} is the first field and {1} the second.
	 */
	public static final String CUSTOM_FORMAT_PROPERTY_NAME = "customFormat";
	public static final String CUSTOM_FORMAT_EXPRESSION_PROPERTY_NAME = "customFormatExpression";
	/**
	 * Tab name grouping the JSON-only settings below, used the same way as CSV_TAB.
	 */
	public static final String JSON_TAB = "JSON";
	public static final String INCLUDE_NULL_FIELDS_PROPERTY_NAME = "includeNullFields";
	/**
	 * Converts timestamp fields to long values in JSON output, as an alternative to the string
	 * format named by the next constant.
	 */
	public static final String TIMESTAMP_AS_LONG_PROPERTY_NAME = "timestampAsLong";
	public static final String TIMESTAMP_FORMAT_PROPERTY_NAME = "timestampFormat";
	/**
	 * Selects a Log.EncodeSubTypeJSON value governing how nested sub tuples are transformed.
	 */
	public static final String ENCODE_SUB_TYPE_PROPERTY_NAME = "encodeSubType";

	/**
	 * An IntrospectionException from any descriptor constructor propagates to the caller
	 * unhandled, and every call returns a new array.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// createCaptureTransformStrategyDescriptor is inherited from SBSimpleBeanInfo and sits
		// between the emit and compression settings; array position is the only ordering this
		// method applies.
		return new SBPropertyDescriptor[]{
				new EnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, Log.class, 
						new String[]{
							Log.LogLevel.Error.toString(),
							Log.LogLevel.Warn.toString(),
							Log.LogLevel.Info.toString(),
							Log.LogLevel.Debug.toString(),
							Log.LogLevel.Trace.toString()
						})
					.displayName("Log Level")
					.optional(),
				new SBPropertyDescriptor(LOG_LEVEL_OVERRIDE_FIELD_NAME_PROPERTY_NAME, Log.class)
					.displayName("Log Level Override Field")
					.description("Input tuple field to override the configured log level")
					.optional(),
				new JavaEnumPropertyDescriptor(MESSAGE_IDENTIFIER_TYPE_PROPERTY_NAME, Log.class, Log.MessageIdentifierType.class)
					.optional()
					.displayName("Use Logger Name Format")
					.description("Determine which property to use when setting the loggers name. Basic uses a fixed name" +
							" Expression uses expression. Use EventFlow Name uses eventflow name.")
					.optional(),
				new SBPropertyDescriptor(MESSAGE_IDENTIFIER_PROPERTY_NAME, Log.class)
					.displayName("    Basic")
					.description("Fixed name of the logger used to log messages from this adapter instance")
					.optional(),
				new SBExpressionPropertyDescriptor(MESSAGE_IDENTIFIER_EXPRESSION_PROPERTY_NAME, Log.class, 0)
					.displayName("    Logger Name Expression")
					.description("The expression which will set the name of the logger used to log messages from this adapter instance. The default name of 'Logger' will be used if the expression evaluates to null.")
					.optional(),
				new SBPropertyDescriptor(MODULE_QUALIFIED_EVENTFLOW_NAME_PROPERTY_NAME, Log.class)
					.displayName("    Qualify EventFlow name with module path")
					.description("Qualify EventFlow name with module path, if use eventflow name is selected above")
					.optional(),
				new JavaEnumPropertyDescriptor(LOGGER_FORMAT_TYPE_PROPERTY_NAME, Log.class, Log.LoggerFormatType.class)
					.optional()
					.displayName("Log Format")
					.description("Determine which format to use when logging tuples."),
				new SBPropertyDescriptor(ASYNC_ENABLED_PROPERTY_NAME, Log.class)
					.displayName("Log Asynchronously")
					.description("Write messages asynchronously to the log. NOTE: messages can be lost if server crashes.")
					.optional(),
				new SBPropertyDescriptor(EMIT_LOGGED_TUPLES_PROPERTY_NAME, Log.class)
					.displayName("Emit Logged Tuples")
					.description("Include an output port on which logged tuples are emitted.")
					.optional(),
				createCaptureTransformStrategyDescriptor(),
				new SBPropertyDescriptor(COMPRESS_FREQUENT_MESSAGES_PROPERTY_NAME, Log.class)
					.displayName("Compress Frequent Messages")
					.description("Compress similar frequent messages into a single message with a count" +
							" of repetition over time.  Note that this may cause data loss on crash." +
							"  Also note the original tuple will be logged that started the window.")
					.optional(),
				new SBPropertyDescriptor(COMPRESS_MAX_WINDOWS_SIZE_PROPERTY_NAME, Log.class)
					.displayName("    Max Window Size")
					.description("The maximum number of seconds to allow the logger to wait for similar" +
							" messages.  Note that larger window sizes means more data can be lost if" +
							" there is a crash.")
					.optional(),
				new SBPropertyDescriptor(COMPRESS_IGNORE_TIMESTAMP_FIELDS_PROPERTY_NAME, Log.class)
					.displayName("    Ignore Timestamp Fields")
					.description("Ignore timestamp fields when looking for similar messages.")
					.deprecated(),
				new SBPropertyDescriptor(MESSAGE_PREFIX_PROPERTY_NAME, Log.class)
					.displayName("Message Prefix")
					.description("Prefix on each logged message")
					.setUIHints(UIHints.create().setTab(CSV_TAB))
					.optional(),
				new SBPropertyDescriptor(VERVOSE_PROPERTY_NAME, Log.class)
					.displayName("Display Tuple Field Names")
					.description("Display tuple field names in logged messages")
					.setUIHints(UIHints.create().setTab(CSV_TAB))
					.optional(),
				new SBPropertyDescriptor(QUOTE_NULL_STRINGS_PROPERTY_NAME, Log.class)
					.displayName("    Quote Null Strings")
					.description("Place quotes around string fields when the field contains null")
					.setUIHints(UIHints.create().setTab(CSV_TAB))
					.optional(),
				new SBPropertyDescriptor(HEXBLOB_PROPERTY_NAME, Log.class)
					.displayName("Hex encode blobs")
					.description("hex encode blob contents, otherwise display as String")
					.setUIHints(UIHints.create().setTab(CSV_TAB))
					.optional(),
				new JavaEnumPropertyDescriptor(CUSTOM_FORMAT_TYPE_PROPERTY_NAME, Log.class, Log.CustomFormatTypeCSV.class)
					.optional()
					.displayName("Use Custom Format")
					.description("Which custom message format should be used.")
					.setUIHints(UIHints.create().setTab(CSV_TAB)),
				new SBPropertyDescriptor(CUSTOM_FORMAT_PROPERTY_NAME, Log.class)
					.displayName("    Custom MessageFormat")
					.description("java.text.MessageFormat pattern where the ArgumentIndex is used as the zero based tuple field index.  Only used when Custom Format is set to 'Basic'")
					.setUIHints(UIHints.create().setTab(CSV_TAB))
					.optional(),
				new SBExpressionPropertyDescriptor(CUSTOM_FORMAT_EXPRESSION_PROPERTY_NAME, Log.class, 0)
					.displayName("    Custom Expression MessageFormat")
					.description("The StreamBase expression to use when creating the message that will be sent to the log file.  Only used when Custom Format is set to 'Expression'")
					.setUIHints(UIHints.create().setTab(CSV_TAB))
					.optional(),
				new SBPropertyDescriptor(INCLUDE_NULL_FIELDS_PROPERTY_NAME, Log.class)
					.displayName("Include Null Fields")
					.description("Include null fields in the JSON output.")
					.setUIHints(UIHints.create().setTab(JSON_TAB))
					.optional(),
				new SBPropertyDescriptor(TIMESTAMP_AS_LONG_PROPERTY_NAME, Log.class)
					.displayName("Timestamps as long")
					.description("If enabled this will convert timestamp fields to a long value.")
					.setUIHints(UIHints.create().setTab(JSON_TAB))
					.optional(),
				new SBPropertyDescriptor(TIMESTAMP_FORMAT_PROPERTY_NAME, Log.class)
					.displayName("Timestamp Format")
					.description("The format to use when converting timestamp values to a string.")
					.setUIHints(UIHints.create().setTab(JSON_TAB))
					.optional(),
				new JavaEnumPropertyDescriptor(ENCODE_SUB_TYPE_PROPERTY_NAME, Log.class, Log.EncodeSubTypeJSON.class)
					.displayName("Encode Sub Type")
					.description("The type of transformation that should be used when there are sub tuples to process.")
					.setUIHints(UIHints.create().setTab(JSON_TAB))
					.optional()
		};
	}
}
