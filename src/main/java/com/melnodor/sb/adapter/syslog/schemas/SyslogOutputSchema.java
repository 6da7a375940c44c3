/*
 * Declares three nested schemas and index constants for positional access to their fields. A
 * parameter is a name and a value. An element is an ID with a list of parameters. A message holds
 * a list of elements. Each set of FIELDIDX constants must stay equal to the position of its field
 * in the matching schema.
 */
package com.melnodor.sb.adapter.syslog.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

/**
 * Schema of the syslog output port: the raw message and its receipt time, then the parsed parts.
 * Structured data is a list of elements, each an ID with a list of name/value parameters.
 */
public class SyslogOutputSchema {
    /**
     * Positions 0 to 11 of SCHEMA; adding or moving a field there means renumbering these.
     */
    public static final int FIELDIDX_RAW = 0;
    public static final int FIELDIDX_RECEIPTTIME = 1;
    public static final int FIELDIDX_TS = 2;
    public static final int FIELDIDX_HOSTNAME = 3;
    public static final int FIELDIDX_APPNAME = 4;
    public static final int FIELDIDX_PROCID = 5;
    public static final int FIELDIDX_MSGID = 6;
    public static final int FIELDIDX_SD = 7;
    public static final int FIELDIDX_MSG = 8;
    public static final int FIELDIDX_PRIO = 9;
    public static final int FIELDIDX_FACILITY = 10;
    public static final int FIELDIDX_SEVERITY = 11;

    /**
     * Positions of name and value in SDPARAM_SCHEMA.
     */
    public static final int SDPARAM_FIELDIDX_NAME = 0;
    public static final int SDPARAM_FIELDIDX_VAL = 1;
    /**
     * Must be declared before SDELEM_SCHEMA: static fields initialise in text order, and a forward
     * reference would see null.
     */
    public static final Schema SDPARAM_SCHEMA = new Schema("SDParam", new Schema.Field[] {
            new Schema.Field("name", CompleteDataType.forString()),
            new Schema.Field("value", CompleteDataType.forString()) });

    /**
     * Positions of id and params in SDELEM_SCHEMA.
     */
    public static final int SDELEM_FIELDIDX_ID = 0;
    public static final int SDELEM_FIELDIDX_PARAMS = 1;
    /**
     * Declared after SDPARAM_SCHEMA, which it embeds, and before SCHEMA, which embeds it.
     */
    public static final Schema SDELEM_SCHEMA = new Schema("SDElement", new Schema.Field[] {
            new Schema.Field("id", CompleteDataType.forString()),
            new Schema.Field("params", CompleteDataType.forList(CompleteDataType.forTuple(SDPARAM_SCHEMA))) });

    /**
     * receiptTime and timestamp are separate fields, so the time of arrival is kept apart from the
     * time carried in the message itself.
     */
    public static final Schema SCHEMA = new Schema("Syslog", new Schema.Field[] {
            new Schema.Field("raw", CompleteDataType.forString()),
            new Schema.Field("receiptTime", CompleteDataType.forTimestamp()),
            new Schema.Field("timestamp", CompleteDataType.forTimestamp()),
            new Schema.Field("hostname", CompleteDataType.forString()),
            new Schema.Field("appName", CompleteDataType.forString()),
            new Schema.Field("procId", CompleteDataType.forString()),
            new Schema.Field("msgId", CompleteDataType.forString()),
            new Schema.Field("structuredData", CompleteDataType.forList(CompleteDataType.forTuple(SDELEM_SCHEMA))),
            new Schema.Field("message", CompleteDataType.forString()),
            new Schema.Field("priority", CompleteDataType.forInt()),
            new Schema.Field("facility", CompleteDataType.forInt()),
            new Schema.Field("severity", CompleteDataType.forInt()) });
}
