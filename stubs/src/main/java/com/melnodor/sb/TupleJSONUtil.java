// Stand-in for the server API's tuple-to-JSON conversion, written with Jackson: a tuple becomes a
// JSON object of its fields (a nested tuple an array of its values with PREFER_LIST).
package com.melnodor.sb;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TupleJSONUtil {

    public enum Options {
        INCLUDE_NULL_FIELDS, TIMESTAMP_AS_LONG, PREFER_LIST, PREFER_MAP
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJSONString(Tuple tuple, EnumSet<Options> options, String timestampFormat) throws TupleException {
        try {
            return MAPPER.writeValueAsString(toMap(tuple, options, timestampFormat));
        } catch (JsonProcessingException e) {
            throw new TupleException("cannot write JSON: " + e.getMessage());
        }
    }

    private static Map<String, Object> toMap(Tuple tuple, EnumSet<Options> options, String timestampFormat) throws TupleException {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Schema.Field f : tuple.getSchema().getFields()) {
            Object v = value(tuple.getField(f), options, timestampFormat);
            if (v != null || options.contains(Options.INCLUDE_NULL_FIELDS)) {
                map.put(f.getName(), v);
            }
        }
        return map;
    }

    private static Object value(Object v, EnumSet<Options> options, String timestampFormat) throws TupleException {
        if (v instanceof Timestamp) {
            long ms = ((Timestamp) v).toMsecs();
            return options.contains(Options.TIMESTAMP_AS_LONG) ? (Object) ms : new SimpleDateFormat(timestampFormat).format(new Date(ms));
        }
        if (v instanceof ByteArrayView) {
            return ((ByteArrayView) v).copyBytes();
        }
        if (v instanceof Tuple) {
            Map<String, Object> m = toMap((Tuple) v, options, timestampFormat);
            return options.contains(Options.PREFER_LIST) ? new ArrayList<Object>(m.values()) : m;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object e : (List<?>) v) {
                list.add(value(e, options, timestampFormat));
            }
            return list;
        }
        return v;
    }
}
