/* Stand-in for the platform SDK's JSON helper (not the real SDK): JSON object text to a mutable Map (nested objects/arrays to Map/List). */
package com.ixrorio.hsp.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleJsonParser {

    private static final String TAG = "SimpleJsonParser";

    /** Null or invalid text gives an empty map (callers put into the result). */
    public static Map<String, Object> json2Map(String json) {
        if (json == null) {
            return new HashMap<String, Object>();
        }
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            Log.w(TAG, "json2Map: not a JSON object: " + e.getMessage());
            return new HashMap<String, Object>();
        }
    }

    private static Map<String, Object> toMap(JSONObject obj) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, convert(obj.get(key)));
        }
        return map;
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
