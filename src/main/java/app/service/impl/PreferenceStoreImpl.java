/*
 * SharedPreferences-backed store. open must run first: it binds the private preferences file with
 * the given name, and put and get both go through prefs after that.
 */
package app.service.impl;

import android.content.Context;
import android.content.SharedPreferences;

import app.service.PreferenceStore;

import java.util.Map;

public class PreferenceStoreImpl implements PreferenceStore {

    public SharedPreferences prefs;

    @Override
    public void open(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public void put(String name, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        // Only String, Boolean, Integer, Float and Long values are written. Any other value,
        // including null, reaches commit with no edit, so the call changes nothing.
        if (value instanceof String) {
            editor.putString(name, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(name, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(name, (Long) value);
        }
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }

    @Override
    public <T> T get(String key, T defValue) {
        // Reads through getAll, so a missing key yields defValue while a stored value is returned
        // as is. The cast is unchecked: if 5 is stored as an Integer, a Long variable assigned
        // from get("k", 0L) throws ClassCastException.
        Map<String, ?> maps = prefs.getAll();
        Object o = maps.get(key);
        if (o != null) {
            return (T) o;
        }
        return defValue;
    }
}
