package app.service.interceptor;

import e.a0;
import e.r;
import e.t;

import java.io.IOException;

/**
 * Passes the request on unchanged and inspects the response headers.
 */
public class ResponseLogInterceptor implements t {
    @Override
    public a0 a(t.a_2 chain) throws IOException {
        // The response is returned as is, so the walk does not alter it.
        a0 response = chain.c(chain.e());
        r headers = response.Z();
        logHeaders(headers);
        return response;
    }

    // Walks the header names without using them.
    public final void logHeaders(final r headers) {
        for (final String key : headers.f()) {
        }
    }
}
