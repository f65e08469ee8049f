package app.media.core;

import com.fbtake.downloader.R;

/**
 * String resources of the picker.
 */
public final class Strings {
    public static final int select_limit_hint = R.string.select_limit_hint;
}
