package com.mt.downloader;

import android.os.Environment;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Storage as on a device: the public folders lie inside the external storage. FileProvider keeps
 * the folders of an earlier test's storage in a static cache, which is emptied.
 */
public final class DeviceStorage {

    /**
     * Call before any file URI is built: roots cached from an earlier test's storage would not
     * match this test's paths.
     */
    public static void prepare() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
