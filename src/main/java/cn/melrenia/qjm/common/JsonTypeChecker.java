/*
 * Reports whether the first JSON value that JSONTokener reads from a string is an array or an
 * object. Parse errors are logged and give false. Only the leading value is checked, so any text
 * after it is ignored.
 */
package cn.melrenia.qjm.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonTypeChecker {

    public static boolean isJsonArray(String str) {
        try {
            Object object = new JSONTokener(str).nextValue();
            return object instanceof JSONArray;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isJsonObject(String str) {
        try {
            Object object = new JSONTokener(str).nextValue();
            return object instanceof JSONObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
