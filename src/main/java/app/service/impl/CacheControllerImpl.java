package app.service.impl;

import android.content.Context;

import b.c.a.c_2;

import app.service.CacheController;

/**
 * init must run before clear, or clear throws on a null cache.
 */
public class CacheControllerImpl implements CacheController {
    public c_2 cache;

    @Override
    public void init(Context context) {
        cache = c_2.c(context);
    }

    @Override
    public void clear() {
        cache.b();
    }
}
