/*
 * Wraps one private SharedPreferences file, held in a static field, with typed string and int
 * getters and setters for subclasses such as ConfigStore. init must be called before any accessor,
 * because the accessors use the field with no null check.
 */
package cn.jiguang.jmrtc.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SpHelper {
    private static SharedPreferences prefs = null;

    public static void init(Context context) {
        // Later calls change nothing, so the first Context passed decides which store is opened.
        if (null == prefs) {
            prefs = context.getSharedPreferences("cn.jmrtc.preferences", Context.MODE_PRIVATE);
        }
    }

    protected static void setString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply writes to disk in the background, but getString sees the new value at once.
        editor.apply();
    }

    protected static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    protected static void setInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    protected static int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }
}
