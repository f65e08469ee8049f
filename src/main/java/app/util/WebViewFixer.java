package app.util;

import android.webkit.WebView;

import com.mt.framework.application.FrameworkApplication;

/**
 * WebView workarounds applied once at app start, after the night mode is set.
 */
public class WebViewFixer {

    /**
     * The first WebView of a process loads the WebView package's resources, which resets the
     * night mode of the screen that shows it. Creating one here, before any screen, keeps the
     * mode chosen at start on later screens.
     */
    public static void applyCompatFixes() {
        try {
            // Only the side effect of creating it is wanted, so destroy() releases it at once. It
            // uses the application context, so no screen is held.
            new WebView(FrameworkApplication.getApplication()).destroy();
        } catch (RuntimeException e) {
            // No WebView provider on this device; the screens that need one report it themselves.
        }
    }
}
