/*
 * Contract that exposes an OkHttp client and cancels all of its outstanding calls.
 */
package app.service;

import okhttp3.OkHttpClient;

public interface HttpService {

    OkHttpClient getClient();

    void cancelAll();
}
