package app.service;

import e.v;

/**
 * Owns the shared client and can cancel its calls.
 */
public interface HttpService {

    v getClient();

    void cancelAll();
}
