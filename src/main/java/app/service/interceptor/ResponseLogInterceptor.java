/*
 * OkHttp interceptor that passes each request on unchanged, then goes over the response's header
 * names and returns the response as it came back.
 */
package app.service.interceptor;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

public class ResponseLogInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // proceed runs the rest of the chain, so the headers seen belong to the response that the
        // later interceptors and the network return.
        Response response = chain.proceed(chain.request());
        Headers headers = response.headers();
        logHeaders(headers);
        return response;
    }

    // Walks the header names without using them.
    public final void logHeaders(final Headers headers) {
        for (final String key : headers.names()) {
        }
    }
}
