/*
 * Stores and reads single String values in private SharedPreferences files named by the caller.
 */
package platform.common;

import android.content.Context;

/** A String kept by key in a named Android shared preferences file. */
public class SharedPreferencesUtil {
    public static void save(Context context, String file, String key, String value) {
        // commit writes synchronously and blocks until it is done, so a find straight after sees
        // the value.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** The kept String, or null when there is none. */
    public static String find(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }
}
