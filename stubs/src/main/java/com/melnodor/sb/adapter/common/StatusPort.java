// Stand-in for the server API's status output port of adapters: each status becomes a tuple
// (Type, Action, Object, Message, Time and, when asked for, the input tuple that caused it) sent
// on the port, and is logged when asked for.
package com.melnodor.sb.adapter.common;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class StatusPort {
    private final int port;
    private final Operator op;
    private final Logger logger;
    private final boolean logStatus;
    private final Schema schema;

    public StatusPort(int port, Operator op, Logger logger, Schema inputSchema, boolean includeInputTuple, boolean logStatus) {
        this.port = port;
        this.op = op;
        this.logger = logger;
        this.logStatus = logStatus;
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (String name : new String[] { "Type", "Action", "Object", "Message" }) {
            fields.add(new Schema.Field(name, CompleteDataType.forString()));
        }
        fields.add(new Schema.Field("Time", CompleteDataType.forTimestamp()));
        if (includeInputTuple && inputSchema != null) {
            fields.add(new Schema.Field("InputTuple", CompleteDataType.forTuple(inputSchema)));
        }
        schema = new Schema(null, fields);
    }

    public Schema getSchema() {
        return schema;
    }

    /** Sends the status; a null time is now. A failure to send is logged. */
    public void onStatus(String type, String action, String object, String message, Timestamp time, Tuple input) {
        try {
            Tuple t = schema.createTuple();
            t.setString("Type", type);
            t.setString("Action", action);
            t.setString("Object", object);
            t.setString("Message", message);
            t.setTimestamp("Time", time == null ? Timestamp.now() : time);
            if (schema.hasField("InputTuple")) {
                t.setTuple("InputTuple", input);
            }
            if (logStatus) {
                logger.info("{} {} {}: {}", type, action, object, message);
            }
            op.sendOutput(port, t);
        } catch (StreamBaseException e) {
            logger.warn("cannot send status " + type + " " + action + ": " + e.getMessage());
        }
    }
}
