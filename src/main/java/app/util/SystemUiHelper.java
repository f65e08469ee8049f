package app.util;

import android.view.View;
import android.view.Window;

public class SystemUiHelper {

    /**
     * Hides the status and navigation bars; they come back for a while after a swipe from the edge.
     */
    public static void hideWindowSystemUi(Window window) {
        // The LAYOUT_ flags lay the content out as if the bars were gone, so it does not shift
        // when they reappear.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
