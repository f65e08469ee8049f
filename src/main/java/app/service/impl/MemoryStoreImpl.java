/*
 * HashMap-backed MemoryStore that ignores null keys and null values: put drops either one, and
 * contains, get and remove treat a null key as absent. Returned values are cast unchecked to the
 * caller's type, so a wrong type fails with ClassCastException where the caller assigns the
 * result.
 */
package app.service.impl;

import app.service.MemoryStore;

import java.util.HashMap;

public class MemoryStoreImpl implements MemoryStore {

    public final HashMap<Object, Object> store;

    public MemoryStoreImpl() {
        this.store = new HashMap<>();
    }

    @Override
    public boolean contains(Object key) {
        return key != null && store.containsKey(key);
    }

    @Override
    public void put(Object key, Object value) {
        if (key != null && value != null) {
            store.put(key, value);
        }
    }

    @Override
    public <T> T remove(Object key) {
        if (contains(key)) {
            return (T) store.remove(key);
        }
        return null;
    }

    @Override
    public <T> T get(Object key) {
        // The value stays in the map; a null or missing key returns null.
        if (contains(key)) {
            return (T) store.get(key);
        }
        return null;
    }
}
