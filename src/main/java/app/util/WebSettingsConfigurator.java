package app.util;

import android.webkit.WebSettings;

public class WebSettingsConfigurator {

    /**
     * Turns on JavaScript and DOM storage, which the post pages and the script bridge need.
     */
    public static void configure(WebSettings settings) {
        // Both settings are off by default, so each WebView needs this call.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
