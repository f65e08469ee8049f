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

/**
 * Creates each service the first time it is asked for and then keeps returning that same instance.
 */
public class AppProxyImpl implements ServiceHub {
    public NameProvider storageProxy;
    public MemoryStore dataStoreProxy;
    public PreferenceStore networkProxy;
    public volatile CacheController applicationProxy;
    public HttpService appInfoProxy;

    /**
     * Double-checked creation is locked on AppProxyFactory.class. init with the application runs
     * once, before the cache is returned.
     */
    @Override
    public CacheController getCache() {
        if (applicationProxy == null) {
            synchronized (AppProxyFactory.class) {
                if (applicationProxy == null) {
                    CacheController cache = new CacheControllerImpl();
                    cache.init(FrameworkApplication.getApplication());
                    applicationProxy = cache;
                }
            }
        }
        return applicationProxy;
    }

    /**
     * Memory, tag and preference stores are created without locking. Concurrent first calls can
     * each build their own instance.
     */
    @Override
    public MemoryStore getMemory() {
        if (dataStoreProxy == null) {
            dataStoreProxy = new MemoryStoreImpl();
        }
        return dataStoreProxy;
    }

    @Override
    public NameProvider getTagProvider() {
        if (storageProxy == null) {
            storageProxy = new NameProviderImpl();
        }
        return storageProxy;
    }

    /**
     * The HTTP service uses the same lock as the cache, so the two are never created at the same
     * moment.
     */
    @Override
    public HttpService getHttp() {
        if (appInfoProxy == null) {
            synchronized (AppProxyFactory.class) {
                if (appInfoProxy == null) {
                    appInfoProxy = new OkHttpService();
                }
            }
        }
        return appInfoProxy;
    }

    @Override
    public PreferenceStore getPreferences() {
        if (networkProxy == null) {
            networkProxy = new PreferenceStoreImpl();
        }
        return networkProxy;
    }

}
