/*
 * Contract that gathers the cache, memory, tag, HTTP and preference services behind one access
 * point.
 */
package app.service;

public interface ServiceHub {

    CacheController getCache();

    MemoryStore getMemory();

    NameProvider getTagProvider();

    HttpService getHttp();

    PreferenceStore getPreferences();
}
