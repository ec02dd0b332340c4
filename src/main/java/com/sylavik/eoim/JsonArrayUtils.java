package com.sylavik.eoim;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Arrays JSON de valors desats com a text a les preferències, com "comunicat_new_arr" o
 * "arr_vistos". The empty string, the preferences' default, is an empty array; malformed JSON
 * throws JSONException.
 */
public final class JsonArrayUtils {

    private static JSONArray llegeix(String jsonArray) throws JSONException {
        return jsonArray.isEmpty() ? new JSONArray() : new JSONArray(jsonArray);
    }

    public static boolean existeixValor(String jsonArray, String value) throws JSONException {
        JSONArray arr = llegeix(jsonArray);
        for (int i = 0; i < arr.length(); i++) {
            if (arr.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds value once: an array that already holds it comes back unchanged.
     */
    public static String afegirValor(String jsonArray, String value) throws JSONException {
        JSONArray arr = llegeix(jsonArray);
        if (!existeixValor(jsonArray, value)) {
            arr.put(value);
        }
        return arr.toString();
    }

    public static String eliminarValor(String jsonArray, String value) throws JSONException {
        JSONArray arr = llegeix(jsonArray);
        for (int i = arr.length() - 1; i >= 0; i--) {
            if (arr.getString(i).equals(value)) {
                arr.remove(i);
            }
        }
        return arr.toString();
    }
}
