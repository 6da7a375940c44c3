// Stand-in for the transactional platform's list of key field values of a query.
package com.kabira.platform;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyFieldValueList {
    final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void add(String fieldName, Object value) {
        values.put(fieldName, value);
    }
}
