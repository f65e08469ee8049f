/*
 * Contract for an in-memory key-value store whose reads and removals return values typed to the
 * caller.
 */
package app.service;

public interface MemoryStore {

    void put(Object key, Object value);

    boolean contains(Object key);

    <T> T remove(Object key);

    <T> T get(Object key);
}
