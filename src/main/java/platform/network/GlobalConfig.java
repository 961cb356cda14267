/*
 * Static holder for the settings of the init reply, shared by the socket side and Platform;
 * appConfig is guarded by locking on the map itself.
 */
package platform.network;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** What the SDK server's init reply set: the app's version mode and the android settings by name. */
public class GlobalConfig {
    public static String model;
    public static String releaseVersion;
    /** The android settings (Boolean, Integer, String or other JSON values), in the server's order. */
    public static final Map<String, Object> appConfig = new LinkedHashMap<String, Object>();

    /**
     * Replaces all settings with the JSON object's top-level entries, in the order its key
     * iterator gives. opt returns each value as it is, so nested objects and arrays stay JSON
     * values.
     */
    public static void resetAppConfig(JSONObject config) {
        synchronized (appConfig) {
            appConfig.clear();
            for (Iterator<String> names = config.keys(); names.hasNext(); ) {
                String name = names.next();
                appConfig.put(name, config.opt(name));
            }
        }
    }
}
