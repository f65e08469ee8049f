package app.photo.picker.proxy;

import app.proxy.AppProxyFactory;
import app.service.MemoryStore;

/**
 * Hands out the process-wide in-memory store through which the picker and the preview screen
 * exchange their lists.
 */
public class StoreFactory {
    private static final StoreFactory instance = new StoreFactory();

    public static StoreFactory getInstance() {
        return instance;
    }

    /**
     * Every call returns the same shared store, so what one screen puts the other can get.
     */
    public MemoryStore createStore() {
        // No new store is made despite the name; every call returns the proxy's memory store.
        return AppProxyFactory.getProxy().getMemory();
    }
}
