/*
 * Builds an OkHttpClient whose TLS sockets come from an SSL context that uses the platform's
 * default trust managers. Connect, read and write timeouts are each set to 20 seconds.
 */
package app.dialog;

import okhttp3.OkHttpClient;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class UnsafeHttpClient {

    public static OkHttpClient createTrustAllClient() {
        try {
            // 使用系统默认的证书校验
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // OkHttp needs the X509 trust manager that matches the socket factory, so the first
            // manager from the factory is cast and passed along.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);

            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.readTimeout(20, TimeUnit.SECONDS);
            builder.writeTimeout(20, TimeUnit.SECONDS);

            return builder.build();
        } catch (Exception e) {
            // Checked security exceptions are rethrown as unchecked, so callers need no try block.
            throw new RuntimeException(e);
        }
    }
}
