/*
 * Contract for a cache that is set up from an Android Context and can later be cleared.
 */
package app.service;

import android.content.Context;

public interface CacheController {

    void init(Context context);

    void clear();
}
