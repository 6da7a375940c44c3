/*
 * Declares the StreamInfo schema and turns one StreamInfo into a new tuple. The tuple carries the
 * stream name, whether it is an output, its tuple count and its subscriber count, under the
 * caller's snapshot time. The values are set by name, so the schema argument must match SCHEMA's
 * fields.
 */
package com.melnodor.sb.adapter.sbmonitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.monitor.StreamInfo;

/**
 * The StreamInfo stream: one tuple per stream of the monitored server in each snapshot, with the
 * number of tuples that passed on it so far.
 */
public class StreamInfoSchemaHelper {
    /**
     * Output is a boolean, Tuples a LONG running total and Subscribers an int.
     */
    public static final Schema SCHEMA = new Schema("StreamInfo", new Schema.Field[] {
            new Schema.Field("Time", CompleteDataType.forTimestamp()),
            new Schema.Field("Name", CompleteDataType.forString()),
            new Schema.Field("Output", CompleteDataType.forBoolean()),
            new Schema.Field("Tuples", CompleteDataType.forSimpleType(DataType.LONG)),
            new Schema.Field("Subscribers", CompleteDataType.forInt()) });

    /**
     * Tuples is copied as given, so consecutive snapshots must be subtracted by the consumer to
     * get a rate; a schema lacking a field raises TupleException.
     */
    public static Tuple createStreamTuple(Schema schema, long time, StreamInfo info) throws TupleException {
        Tuple t = schema.createTuple();
        t.setTimestamp("Time", new Timestamp(time));
        t.setString("Name", info.getName());
        t.setBoolean("Output", info.isOutput());
        t.setLong("Tuples", info.getTuples());
        t.setInt("Subscribers", info.getSubscribers());
        return t;
    }
}
