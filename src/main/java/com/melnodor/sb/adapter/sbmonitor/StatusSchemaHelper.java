/*
 * Declares the Status schema and fills a caller-supplied tuple with one connection event. Unlike
 * the snapshot helpers, this does not create the tuple. It also takes its time from the clock at
 * the call rather than from an argument.
 */
package com.melnodor.sb.adapter.sbmonitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

/**
 * The Status stream of the Monitor adapter: one tuple per change of its connection to the
 * monitored server (Type, Object, Action, Message, Time).
 */
public class StatusSchemaHelper {

    /**
     * Its name is written as the Type string, so renaming a constant changes the emitted text.
     */
    public enum StatusType {
        CONNECTION
    }

    /**
     * Written as the Action string by name; the order of the constants carries no meaning here.
     */
    public enum StatusAction {
        INITIALIZING, CONNECTING, CONNECTED, FAILED, DISCONNECTED
    }

    public static final Schema SCHEMA = new Schema("Status", new Schema.Field[] {
            new Schema.Field("Type", CompleteDataType.forString()),
            new Schema.Field("Object", CompleteDataType.forString()),
            new Schema.Field("Action", CompleteDataType.forString()),
            new Schema.Field("Message", CompleteDataType.forString()),
            new Schema.Field("Time", CompleteDataType.forTimestamp()) });

    /**
     * Mutates and returns the same tuple for chaining. Example: CONNECTION and CONNECTED give Type
     * "CONNECTION" and Action "CONNECTED". The object and message go in unchanged, nulls included.
     */
    public static Tuple populateTuple(Tuple tuple, StatusType type, String object, StatusAction action, String message) throws TupleException {
        tuple.setString("Type", type.name());
        tuple.setString("Object", object);
        tuple.setString("Action", action.name());
        tuple.setString("Message", message);
        tuple.setTimestamp("Time", Timestamp.now());
        return tuple;
    }
}
