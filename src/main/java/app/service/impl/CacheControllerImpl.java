/*
 * Glide-backed cache controller: init stores the Glide instance for the context, and clear empties
 * Glide's memory cache. init must run before clear, because until then cache is null.
 */
package app.service.impl;

import android.content.Context;

import com.bumptech.glide.Glide;

import app.service.CacheController;

public class CacheControllerImpl implements CacheController {
    public Glide cache;

    @Override
    public void init(Context context) {
        cache = Glide.get(context);
    }

    @Override
    public void clear() {
        cache.clearMemory();
    }
}
