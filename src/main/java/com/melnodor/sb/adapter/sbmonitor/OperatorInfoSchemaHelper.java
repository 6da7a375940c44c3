/*
 * Declares the six-field OperatorInfo schema and builds one tuple per OperatorInfo. Each tuple is
 * stamped with the time the caller gives, so all operators of one snapshot share it. The fields
 * are set by name from the info's getters. A schema other than SCHEMA works only if it has these
 * names and types.
 */
package com.melnodor.sb.adapter.sbmonitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.monitor.OperatorInfo;

/**
 * The OperatorInfo stream: one tuple per operator of the monitored server in each snapshot.
 */
public class OperatorInfoSchemaHelper {
    /**
     * Type and Status are kept as strings exactly as OperatorInfo returns them; the tuple counts
     * are LONG.
     */
    public static final Schema SCHEMA = new Schema("OperatorInfo", new Schema.Field[] {
            new Schema.Field("Time", CompleteDataType.forTimestamp()),
            new Schema.Field("Name", CompleteDataType.forString()),
            new Schema.Field("Type", CompleteDataType.forString()),
            new Schema.Field("InputTuples", CompleteDataType.forSimpleType(DataType.LONG)),
            new Schema.Field("OutputTuples", CompleteDataType.forSimpleType(DataType.LONG)),
            new Schema.Field("Status", CompleteDataType.forString()) });

    /**
     * A fresh tuple is created from the schema argument on every call, so callers may keep or send
     * each one without copying; set failures propagate as TupleException.
     */
    public static Tuple createOperatorTuple(Schema schema, long time, OperatorInfo info) throws TupleException {
        Tuple t = schema.createTuple();
        t.setTimestamp("Time", new Timestamp(time));
        t.setString("Name", info.getName());
        t.setString("Type", info.getType());
        t.setLong("InputTuples", info.getInputTuples());
        t.setLong("OutputTuples", info.getOutputTuples());
        t.setString("Status", info.getStatus());
        return t;
    }
}
