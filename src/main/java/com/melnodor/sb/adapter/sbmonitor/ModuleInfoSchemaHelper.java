/*
 * Declares the five-field ModuleInfo schema and copies one ModuleInfo into a new tuple. The caller
 * supplies the schema and the snapshot time. The values are set by field name, so the schema
 * passed in must contain these names with matching types. Passing SCHEMA always fits.
 */
package com.melnodor.sb.adapter.sbmonitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.monitor.ModuleInfo;

/**
 * The ModuleInfo stream: one tuple per module of the monitored server in each snapshot.
 */
public class ModuleInfoSchemaHelper {
    /**
     * Time comes first so tuples from different helpers line up on a common column; the counters
     * are LONG while Operators is an int.
     */
    public static final Schema SCHEMA = new Schema("ModuleInfo", new Schema.Field[] {
            new Schema.Field("Time", CompleteDataType.forTimestamp()),
            new Schema.Field("Name", CompleteDataType.forString()),
            new Schema.Field("Operators", CompleteDataType.forInt()),
            new Schema.Field("InputTuples", CompleteDataType.forSimpleType(DataType.LONG)),
            new Schema.Field("OutputTuples", CompleteDataType.forSimpleType(DataType.LONG)) });

    /**
     * The same time value is meant for every module of one snapshot, so rows of a snapshot share a
     * timestamp; a missing field in schema surfaces as a TupleException.
     */
    public static Tuple createModuleTuple(Schema schema, long time, ModuleInfo info) throws TupleException {
        Tuple t = schema.createTuple();
        t.setTimestamp("Time", new Timestamp(time));
        t.setString("Name", info.getName());
        t.setInt("Operators", info.getOperators());
        t.setLong("InputTuples", info.getInputTuples());
        t.setLong("OutputTuples", info.getOutputTuples());
        return t;
    }
}
