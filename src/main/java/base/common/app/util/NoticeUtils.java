package base.common.app.util;

import android.content.Context;

import app.proxy.AppProxyFactory;

/**
 * The notice switch of the settings screen.
 */
public class NoticeUtils {

    /**
     * True when the user turned the ongoing notice on ("open_notice").
     */
    public static boolean isEnabled(Context context) {
        // Unset means off: false is the default until the user turns it on.
        return AppProxyFactory.getProxy().getPreferences().get("open_notice", false);
    }
}
