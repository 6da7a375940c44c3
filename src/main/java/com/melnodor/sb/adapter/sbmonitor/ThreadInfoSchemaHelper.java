/*
 * Declares the ThreadInfo schema and turns one ThreadInfo into a new tuple stamped with the
 * caller's snapshot time. The fields are written by name, so the given schema must supply Name,
 * State and the two nanosecond counters with these types. Each call returns a new tuple.
 */
package com.melnodor.sb.adapter.sbmonitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.monitor.ThreadInfo;

/**
 * The ThreadInfo stream: one tuple per thread of the monitored server in each snapshot.
 */
public class ThreadInfoSchemaHelper {
    /**
     * State is a string; the CPU and user times are LONG nanosecond counters.
     */
    public static final Schema SCHEMA = new Schema("ThreadInfo", new Schema.Field[] {
            new Schema.Field("Time", CompleteDataType.forTimestamp()),
            new Schema.Field("Name", CompleteDataType.forString()),
            new Schema.Field("State", CompleteDataType.forString()),
            new Schema.Field("CpuTimeNanos", CompleteDataType.forSimpleType(DataType.LONG)),
            new Schema.Field("UserTimeNanos", CompleteDataType.forSimpleType(DataType.LONG)) });

    /**
     * The time argument is independent of the thread's own counters, so a snapshot's rows share
     * one Time.
     */
    public static Tuple createThreadTuple(Schema schema, long time, ThreadInfo info) throws TupleException {
        Tuple t = schema.createTuple();
        t.setTimestamp("Time", new Timestamp(time));
        t.setString("Name", info.getName());
        t.setString("State", info.getState());
        t.setLong("CpuTimeNanos", info.getCpuTimeNanos());
        t.setLong("UserTimeNanos", info.getUserTimeNanos());
        return t;
    }
}
