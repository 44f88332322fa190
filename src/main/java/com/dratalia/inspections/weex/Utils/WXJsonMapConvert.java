/*
 * Turns an org.json object or array into a HashMap or ArrayList, recursing so that nested objects
 * become maps and nested arrays become lists. Other values are stored exactly as get returns them.
 * WXBaseActivity uses it to turn JSON intent extras into Weex page data.
 */
package com.dratalia.inspections.weex.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WXJsonMapConvert {

    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> JsonObject2HashMap(JSONObject jo) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()){
            // A key or index whose read throws is skipped after its stack trace prints, so the
            // rest of the object still converts.
            try {
                String key = keys.next();
                if(jo.get(key) instanceof JSONObject){
                    map.put(key,JsonObject2HashMap((JSONObject) jo.get(key)));
                } else if(jo.get(key)  instanceof  JSONArray){
                    map.put(key,JsonArray2List((JSONArray) jo.get(key)));
                } else {
                    // A JSON null is stored as the JSONObject.NULL sentinel, not as Java null.
                    map.put(key,jo.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }
    @SuppressWarnings("unchecked")
    public static ArrayList<Object> JsonArray2List(JSONArray joArr) {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < joArr.length(); i++) {
            try {
                if(joArr.get(i) instanceof JSONObject){
                    list.add(JsonObject2HashMap((JSONObject) joArr.get(i)));
                } else if(joArr.get(i) instanceof JSONArray){
                   list.add( JsonArray2List((JSONArray) joArr.get(i)));
                } else {
                    list.add(joArr.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
