/*
 * ServiceHub that lazily creates its cache, memory store, name provider, HTTP service and
 * preference store the first time each getter is called. The cache and HTTP getters check again
 * inside a lock on AppProxyFactory.class, the same lock registerProxy uses. The other three are
 * created without a lock.
 */
package app.proxy;

import app.service.CacheController;
import app.service.HttpService;
import app.service.MemoryStore;
import app.service.NameProvider;
import app.service.PreferenceStore;
import app.service.ServiceHub;
import app.service.impl.CacheControllerImpl;
import app.service.impl.MemoryStoreImpl;
import app.service.impl.NameProviderImpl;
import app.service.impl.OkHttpService;
import app.service.impl.PreferenceStoreImpl;

import com.mt.framework.application.FrameworkApplication;

public class AppProxyImpl implements ServiceHub {
    public NameProvider tagProvider;
    public MemoryStore memory;
    public PreferenceStore preferences;
    public volatile CacheController cacheController;
    public HttpService http;

    @Override
    public CacheController getCache() {
        if (cacheController == null) {
            synchronized (AppProxyFactory.class) {
                if (cacheController == null) {
                    // The controller is built and initialized with the application context before
                    // it is published to the volatile field. Other threads therefore never see a
                    // cache whose init has not run.
                    CacheController cache = new CacheControllerImpl();
                    cache.init(FrameworkApplication.getApplication());
                    cacheController = cache;
                }
            }
        }
        return cacheController;
    }

    @Override
    public MemoryStore getMemory() {
        if (memory == null) {
            // Created on first use and then reused for every later call.
            memory = new MemoryStoreImpl();
        }
        return memory;
    }

    @Override
    public NameProvider getTagProvider() {
        if (tagProvider == null) {
            tagProvider = new NameProviderImpl();
        }
        return tagProvider;
    }

    @Override
    public HttpService getHttp() {
        if (http == null) {
            synchronized (AppProxyFactory.class) {
                if (http == null) {
                    http = new OkHttpService();
                }
            }
        }
        return http;
    }

    @Override
    public PreferenceStore getPreferences() {
        if (preferences == null) {
            preferences = new PreferenceStoreImpl();
        }
        return preferences;
    }

}
