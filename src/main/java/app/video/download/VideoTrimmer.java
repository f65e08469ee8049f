/*
 * Reads duration and frame size from a short-lived MediaPlayer, then either appends a formatted
 * summary or builds an ffmpeg crop command. That command removes an equal band from the top and
 * bottom of the frame. trimAndCrop reports through CutCallback: onCommandReady receives the output
 * file, arguments and duration in milliseconds, and onPrepareFailed fires when no player could be
 * created. Each player is released right after its values are read.
 */
package app.video.download;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import app.proxy.AppProxyFactory;
import app.util.AdConfig;
import app.core.feature.model.DownloadRecord;
import app.util.Md5Util;
import app.util.MediaFiles;

import com.fbtake.downloader.R;

import java.io.File;

public class VideoTrimmer {

    /**
     * Appends nothing when the player cannot be created; duration is converted from milliseconds
     * to whole seconds before formatting.
     */
    public static void appendVideoInfo(Context context, StringBuilder sb, String output) {
        MediaPlayer p = createPlayer(context, output);
        if (p != null) {
            long duration = p.getDuration();
            int videoHeight = p.getVideoHeight();
            int videoWidth = p.getVideoWidth();
            p.release();

            String fileInfo = AdConfig.formatString(context, R.string.text_format_file_video, videoHeight, videoWidth, formatDuration(duration / 1000));
            sb.append(fileInfo);
        }
    }

    /**
     * Returns null when creation throws or MediaPlayer.create yields null, so callers must check
     * for null.
     */
    public static MediaPlayer createPlayer(Context context, String path) {
        MediaPlayer mp = null;
        try {
            mp = MediaPlayer.create(context, Uri.parse(path));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mp;
    }

    public static void trimAndCrop(Context context, DownloadRecord record, CutCallback callback) {
        String inputPath = record.getUrls();
        MediaPlayer p = createPlayer(context, inputPath);
        if (p != null) {
            long duration = p.getDuration();
            int videoHeight = p.getVideoHeight();
            int videoWidth = p.getVideoWidth();
            p.release();
            // The output name comes from the MD5 of the input path, so the same input always maps
            // to the same file name.
            File outFile = new File(MediaFiles.getSaveDirectory(), "Video_" + Md5Util.md5Hex(inputPath) + ".mp4");
            outFile.deleteOnExit();

            // height cut off at top and at bottom, by video height
            int topBottomOffset = 128;
            // Tiers by height: up to 480 removes 83, up to 540 removes 95, below 720 removes 103,
            // and 720 or more removes 128 per side. For example, a 720-high video keeps 720 - 256
            // = 464 rows.
            if (videoHeight <= 480) {
                topBottomOffset = 83;
            } else if (videoHeight <= 540) {
                topBottomOffset = 95;
            } else if (videoHeight < 720) {
                topBottomOffset = 103;
            }

            // With the "only_tail" preference on, the offset is 0, so the crop keeps the full
            // frame height.
            if (AppProxyFactory.getProxy().getPreferences().get("only_tail", false)) {
                topBottomOffset = 0;
            }

            String highQualityCutWidth = String.valueOf(videoWidth);
            String highQualityCutHeight = String.valueOf(videoHeight - topBottomOffset * 2);

            // Starts at 0 and uses whole seconds truncated from milliseconds, so 12500 ms becomes
            // "12"; the crop starts at x 0 and y equal to the offset.
            String[] cmd = FfmpegArgs.buildCropArgs(inputPath, "0", String.valueOf(duration / 1000)
                    , highQualityCutWidth, highQualityCutHeight, "0", String.valueOf(topBottomOffset)
                    , outFile.getAbsolutePath());
            callback.onCommandReady(outFile, cmd, duration);
        } else {
            callback.onPrepareFailed();
        }
    }

    public static interface CutCallback {
        public void onPrepareFailed();

        public void onCommandReady(File outFile, String[] cmd, long duration);
    }

    /**
     * Splits seconds into hours, minutes and seconds and omits zero parts. For example, 3725 gives
     * "1h2m5s", 3600 gives "1h", and 0 gives an empty string.
     */
    public static String formatDuration(long seconds) {
        long hours = seconds / 3600;
        long rest = seconds - hours * 3600;
        long minutes = rest / 60;
        long second = rest - minutes * 60;
        StringBuffer sb = new StringBuffer();
        if (hours > 0) {
            sb.append(hours + "h");
        }
        if (minutes > 0) {
            sb.append(minutes + "m");
        }
        if (second > 0) {
            sb.append(second + "s");
        }
        return sb.toString();
    }

}
