/*
 * Declares the status port's schema and the positional index of each of its fields.
 */
package com.melnodor.sb.adapter.syslog.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

/**
 * Schema of the syslog adapter's status port: an event type, its action and a list of details.
 */
public class StatusOutputSchema {
    /**
     * These indexes must match the order of the fields in SCHEMA below.
     */
    public static final int FIELDIDX_TYPE = 0;
    public static final int FIELDIDX_ACTION = 1;
    public static final int FIELDIDX_INFO = 2;

    public static final Schema SCHEMA = new Schema("SyslogStatus", new Schema.Field[] {
            new Schema.Field("type", CompleteDataType.forString()),
            new Schema.Field("action", CompleteDataType.forString()),
            new Schema.Field("info", CompleteDataType.forList(CompleteDataType.forString())) });
}
