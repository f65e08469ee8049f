/*
 * Holds one process-wide ServiceHub. registerProxy creates it reflectively, and getProxy returns
 * it. The proxy stays null until a registration succeeds.
 */
package app.proxy;

import android.util.Log;

import app.service.ServiceHub;

public class AppProxyFactory {
    public static ServiceHub proxy;

    /**
     * 注册
     */
    public static void registerProxy(Class<? extends ServiceHub> clz) {
        if (proxy == null) {
            try {
                synchronized (AppProxyFactory.class) {
                    if (proxy == null) {
                        // Needs an accessible no-argument constructor. If construction fails, the
                        // error is logged and proxy stays null.
                        proxy = clz.newInstance();
                    }
                }
            } catch (Exception e) {
                Log.e("AppProxyFactory", "AppProxyFactory registerProxy:" + e.getMessage());
            }
        }
    }

    /**
     * 获取
     */
    public static ServiceHub getProxy() {
        return proxy;
    }
}
