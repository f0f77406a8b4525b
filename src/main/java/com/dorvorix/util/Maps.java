package com.dorvorix.util;

import java.util.HashMap;
import java.util.Map;

public class Maps {

    /**
     * Builds a map from alternating keys and values, e.g. asMap("a", 1, "b", 2).
     */
    @SuppressWarnings("rawtypes")
    public static Map asMap(Object... keysAndValues) {
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

}
