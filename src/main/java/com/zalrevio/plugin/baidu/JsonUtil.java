/*
 * Copies a JSONObject's top-level entries into a HashMap. Nested objects and arrays stay JSON
 * values rather than becoming maps.
 */
package com.zalrevio.plugin.baidu;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class JsonUtil {
    private JsonUtil() {
    }

    /** The object's top-level keys and values. */
    public static Map<String, Object> json2Map(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // The key comes from the object itself, so get finds it.
            map.put(key, json.get(key));
        }
        return map;
    }
}
