/*
 * Contract for named preferences: open a store by name, then put values and read them back with a
 * default.
 */
package app.service;

import android.content.Context;

public interface PreferenceStore {

    void open(Context context, String name);

    void put(String name, Object value);

    <T> T get(String name, T defValue);
}
