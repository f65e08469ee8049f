/*
 * Tracks installed apps and a few device states through one process-wide instance, which init
 * creates and getInstance returns (null until init has run). The instance caches a version code
 * per package name and registers a broadcast receiver for package add and remove events. Each
 * event refreshes a cache entry only if that package was already looked up. It then notifies
 * weakly held listeners, first the global list and then the list keyed by that package name. The
 * static helpers answer install, scoped-storage and network questions without the cache.
 */
package com.mt.downloader.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import app.util2.DeviceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppUtils extends DeviceInfo {

    /**
     * Listeners keyed by package name; a list here is notified only for events about that exact
     * name. Both collections hold weak references, so a listener with no other strong reference is
     * dropped at the next dispatch.
     */
    public Map<String, List<WeakReference<PackageListener>>> packageListeners = new HashMap<>();
    public ArrayList<WeakReference<PackageListener>> allPackageListeners = new ArrayList<>();

    /**
     * Maps package name to version code. NOT_FOUND_VERSION (-1) is also cached for packages that
     * are not installed, so repeated misses skip the PackageManager too.
     */
    public Map<String, Integer> versionCache;
    public Context context;

    public static AppUtils gInstance;

    public static final Integer NOT_FOUND_VERSION = new Integer(-1);

    public static AppUtils getInstance() {
        return gInstance;
    }

    public static void init(Context context) {
        gInstance = new AppUtils(context);
    }

    public AppUtils(Context context) {

        // Keeps the application context so the long-lived singleton and its receiver do not hold
        // on to an Activity.
        this.context = context.getApplicationContext();

        versionCache = new HashMap<>();

        registerInstallReceiver();
    }

    /**
     * Scans the full installed-package list on every call instead of using versionCache, so the
     * answer is current but costs a full PackageManager query.
     */
    public static boolean isPackageInstalled(Context context, String pkg) {
        boolean installed = false;
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo info = packages.get(i);
                if (info.packageName.equals(pkg)) {
                    installed = true;
                    break;
                }
            }
        }
        return installed;
    }

    public static boolean isScopedStorageEnabled() {
        // True only on Android 10 (API 29) or later when the app is not running with legacy
        // external storage.
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy();
    }

    public final void notifyListeners(String packageName, boolean installed) {
        dispatchEvent(allPackageListeners, packageName, installed);
        // The global list is notified before the per-package list, so a listener registered in
        // both gets two callbacks.
        List<WeakReference<PackageListener>> listeners = packageListeners.get(packageName);
        if (listeners != null) {
            dispatchEvent(listeners, packageName, installed);
        }
    }

    public final void dispatchEvent(List<WeakReference<PackageListener>> listenerReferences, String packageName, boolean installed) {
        Iterator<WeakReference<PackageListener>> iter = listenerReferences.iterator();
        while (iter.hasNext()) {
            WeakReference<PackageListener> l = iter.next();
            PackageListener listener;
            // A cleared weak reference is pruned through the iterator, which avoids a
            // ConcurrentModificationException while the list is being walked.
            if ((listener = l.get()) != null) {
                if (installed) {
                    listener.onPackageAdded(packageName);
                } else {
                    listener.onPackageRemoved(packageName);
                }
            } else {
                iter.remove();
            }
        }
    }

    /**
     * 获取应用的version code，如果没安装，返回-1
     * 这里使用缓存，避免反复查询
     *
     * @param packageName 包名
     * @return version
     */
    public int getVersionCode(String packageName) {
        Integer version = versionCache.get(packageName);
        // On a miss the result is looked up once and cached either way. For example, the first
        // call for an absent package stores -1, and later calls return -1 from the cache until a
        // PACKAGE_ADDED broadcast refreshes that entry.
        if (version == null) {
            PackageInfo packageInfo = queryPackageInfo(packageName);
            if (packageInfo != null) {
                version = packageInfo.versionCode;
                versionCache.put(packageName, packageInfo.versionCode);
            } else {
                version = NOT_FOUND_VERSION;
                versionCache.put(packageName, version);
                version = -1;
            }
        }
        return version;
    }

    /**
     * 获取PackageInfo
     *
     * @param packageName 包名
     * @return PackageInfo
     */
    public final PackageInfo queryPackageInfo(String packageName) {
        PackageInfo packageInfo;
        try {
            // Flags 0 asks only for the basic PackageInfo fields, which include versionCode. A
            // missing package comes back as null instead of an exception.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        return packageInfo;
    }

    /**
     * 给定的包名对应的应用是否被安装到设备上
     *
     * @param packageName 包名
     * @return true 安装 false 未安装
     */
    public boolean isInstalled(String packageName) {
        // Goes through the cache, so the answer can come from an earlier lookup that
        // AppInstallReceiver has kept current.
        return getVersionCode(packageName) != -1;
    }

    public boolean isNetworkAvailable(Context c) {
        if (c != null) {
            NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // Reports only whether the active network is available, not whether it reaches the
            // internet; a null result means there is no active network.
            return info != null && info.isAvailable();
        } else {
            return false;
        }
    }

    /**
     * 动态注册广播接收器
     */
    public final void registerInstallReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.setPriority(Integer.MAX_VALUE);
        // The scheme filter is required: package broadcasts carry a package: URI and would not
        // match a filter without a data scheme.
        filter.addDataScheme("package");
        context.registerReceiver(new AppInstallReceiver(), filter);
    }

    public class AppInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // strip the "package:" prefix
            String packageName = intent.getDataString().substring(8);
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // Only packages already in the cache are refreshed, so broadcasts never grow the
                // cache. If the lookup returns null, the old entry stays.
                if (versionCache.containsKey(packageName)) {
                    PackageInfo packageInfo = queryPackageInfo(packageName);
                    if (packageInfo != null) {
                        versionCache.put(packageName, packageInfo.versionCode);
                    }
                }
                notifyListeners(packageName, true);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                if (versionCache.containsKey(packageName)) {
                    // A known package is marked absent rather than removed, so the next
                    // getVersionCode returns -1 without a query.
                    versionCache.put(packageName, NOT_FOUND_VERSION);
                }
                notifyListeners(packageName, false);
            }
        }
    }

    /**
     * 事件回调接口
     */
    public interface PackageListener {
        /**
         * @param packageName : 安装
         */
        void onPackageAdded(String packageName);

        /**
         * @param packageName : 卸载
         */
        void onPackageRemoved(String packageName);
    }

}
