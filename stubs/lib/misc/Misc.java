/*
 * Stand-in for the class misc.Misc of the outside "misc" library the app was built with (no jar of
 * it is in the tree). Only the member the app calls is here: json2obj, handed on to Gson.
 */
package misc;

import com.google.gson.Gson;

public class Misc {

    /** Parses json into a new cls, field names matching the JSON keys. Throws on malformed input. */
    public static <T> T json2obj(String json, Class<T> cls) {
        return new Gson().fromJson(json, cls);
    }

}
