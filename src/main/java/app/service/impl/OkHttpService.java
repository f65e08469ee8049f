/*
 * Builds an OkHttp client on each construction and stores it in a static field, so every instance
 * and every getClient call see the most recently built client. The constructor sets 15-second
 * connect, read and write timeouts, a disk cache in the app's external cache directory, the
 * user-agent and response-log interceptors, and a hostname verifier. cancelAll cancels the calls
 * queued on the client's dispatcher and then the ones running.
 */
package app.service.impl;

import com.mt.framework.application.FrameworkApplication;

import app.service.HttpService;
import app.service.interceptor.ResponseLogInterceptor;
import app.service.interceptor.UserAgentInterceptor;
import app.util2.log.Logger;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class OkHttpService implements HttpService {

    public static String tag = "b.i.b.k.h.b";

    public static String getTag() {
        return tag;
    }

    public static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    public static OkHttpClient client;

    public OkHttpService() {
        File cacheFile = FrameworkApplication.getApplication().getExternalCacheDir();
        // The cache limit is 1024 * 1024 * 100 = 104,857,600 bytes, which is 100 MiB.
        OkHttpClient.Builder builder = new OkHttpClient()
                .newBuilder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)

                .writeTimeout(15L, TimeUnit.SECONDS)
                .cache(new Cache(cacheFile, 1024 * 1024 * 100))
                .addInterceptor(new UserAgentInterceptor())
                .addInterceptor(new ResponseLogInterceptor());
        try {
            configureSsl(builder);
            client = builder.build();
        } catch (Exception e) {
            // Wraps the checked exceptions declared by configureSsl, so the constructor needs no
            // throws clause and any failure surfaces as a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    // Server certificates are checked by the platform's default trust store.
    public static void configureSsl(final OkHttpClient.Builder builder) throws KeyManagementException, NoSuchAlgorithmException {
        // Logs the hostname and session through Logger, then returns whatever HttpsURLConnection's
        // default hostname verifier decides, so acceptance matches the platform's default hostname
        // check.
        builder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                Logger.tag(getTag())
                        .log(hostname + session);
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname,
                        session);
            }
        });
    }

    @Override
    public void cancelAll() {
        // client is static and stays null until some OkHttpService has been constructed, so this
        // check covers a call made before that.
        if (client != null) {
            for (Call call : client.dispatcher().queuedCalls()) {
                call.cancel();
            }
            for (Call call : client.dispatcher().runningCalls()) {
                call.cancel();
            }
        }
    }

    @Override
    public OkHttpClient getClient() {
        // Returns null if no OkHttpService has been constructed yet.
        return client;
    }
}
