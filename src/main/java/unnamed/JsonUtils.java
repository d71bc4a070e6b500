/*
 * Reports whether a JSONObject contains the given key.
 */
package unnamed;

import org.json.JSONObject;

public final class JsonUtils {

    private JsonUtils() {
    }

    public static boolean hasKey(JSONObject object, String key) {
        return object.has(key);
    }
}
