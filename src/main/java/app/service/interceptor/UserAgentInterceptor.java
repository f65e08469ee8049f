package app.service.interceptor;

import android.webkit.WebSettings;

import com.mt.framework.application.FrameworkApplication;

import app.proxy.AppProxyFactory;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

public class UserAgentInterceptor implements Interceptor {
    public final String userAgentHeader = "User-Agent";

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        AppProxyFactory.getProxy().getTagProvider().tag();
        String userAgent = WebSettings.getDefaultUserAgent(FrameworkApplication.getApplication());
        // addHeader appends a value, so removing User-Agent first leaves exactly one value for it.
        // header() replaces any existing Cache-Control by itself.
        return chain.proceed(chain.request()
                .newBuilder()
                .removeHeader(userAgentHeader)//删除该请求头
                .addHeader(userAgentHeader, userAgent)
                .removeHeader("pragma")//删除pragma请求头
                .header("Cache-Control", "max-age=" + 15)//设置缓存为15秒
                .build());
    }
}
