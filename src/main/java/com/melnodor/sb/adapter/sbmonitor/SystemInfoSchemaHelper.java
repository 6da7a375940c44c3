/*
 * Declares the SystemInfo schema and copies a SystemInfo into one new tuple per snapshot. The
 * tuple carries the caller's time, three memory figures, the processor and thread counts, and the
 * uptime. The tuple comes from the schema argument and is filled by field name, so any schema used
 * must carry these seven names and types.
 */
package com.melnodor.sb.adapter.sbmonitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.monitor.SystemInfo;

/**
 * The SystemInfo stream: one tuple per snapshot with the monitored server's memory, processors,
 * threads and uptime.
 */
public class SystemInfoSchemaHelper {
    /**
     * The memory figures and uptime are LONG, while Processors and Threads are int.
     */
    public static final Schema SCHEMA = new Schema("SystemInfo", new Schema.Field[] {
            new Schema.Field("Time", CompleteDataType.forTimestamp()),
            new Schema.Field("FreeMemory", CompleteDataType.forSimpleType(DataType.LONG)),
            new Schema.Field("TotalMemory", CompleteDataType.forSimpleType(DataType.LONG)),
            new Schema.Field("MaxMemory", CompleteDataType.forSimpleType(DataType.LONG)),
            new Schema.Field("Processors", CompleteDataType.forInt()),
            new Schema.Field("Threads", CompleteDataType.forInt()),
            new Schema.Field("UptimeMS", CompleteDataType.forSimpleType(DataType.LONG)) });

    /**
     * The values are copied in field order but set by name, so reordering SCHEMA does not break
     * this method; only renaming does. Each call creates a new tuple.
     */
    public static Tuple createSystemTuple(Schema schema, long time, SystemInfo info) throws TupleException {
        Tuple t = schema.createTuple();
        t.setTimestamp("Time", new Timestamp(time));
        t.setLong("FreeMemory", info.getFreeMemory());
        t.setLong("TotalMemory", info.getTotalMemory());
        t.setLong("MaxMemory", info.getMaxMemory());
        t.setInt("Processors", info.getProcessors());
        t.setInt("Threads", info.getThreads());
        t.setLong("UptimeMS", info.getUptimeMS());
        return t;
    }
}
