package app.video.download;

import android.text.TextUtils;

import app.album.AdResultFragment;
import app.core.feature.model.DownloadRecord;

import com.mt.downloader.bean.InsBeanDao;

import java.io.File;

public abstract class VideoDownloadFragment extends AdResultFragment {

    /**
     * Keeps every second "BreakChar"-separated URL: even indexes when keepEven is true, odd ones
     * when false. For example, "a|b|c" (with "|" standing for the separator) becomes "a|c" or "b".
     * If that yields nothing, it retries once with the other parity; a record with no URL at all
     * is left unchanged.
     */
    public void handleDownloadResource(boolean keepEven, DownloadRecord record) {
        String keptUrls = "";
        // split drops trailing empty entries, so "a|b|" (with | standing for the separator) gives
        // two entries.
        String[] urls = record.getUrls().split("BreakChar");
        int count = urls.length;

        // keep every second entry, starting at 0 or 1
        int start = keepEven ? 0 : 1;
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < count; i += 2) {
            // Empty entries are skipped but still count for parity: "a||c" keeps "a|c" for even
            // and nothing for odd.
            if (!TextUtils.isEmpty(urls[i])) {
                builder.append(urls[i]).append("BreakChar");
            }
        }
        keptUrls = builder.toString();
        if (TextUtils.isEmpty(keptUrls)) {
            // This recurses at most once: a non-empty entry exists, and since this parity had
            // none, the other parity holds it.
            if (!TextUtils.isEmpty(TextUtils.join("", urls))) {
                handleDownloadResource(!keepEven, record);
            }
            return;
        }

        // drop the trailing "BreakChar"
        keptUrls = keptUrls.substring(0, keptUrls.length() - 9);
        record.setUrls(keptUrls);
    }

    public boolean supportDirectHighQuality(DownloadRecord bean) {
        return false;
    }

    public boolean supportActiveHighQuality(DownloadRecord bean) {
        return false;
    }

    /**
     * If the video cannot be opened for probing, the record is reported as downloaded unchanged.
     */
    public void removeWaterMark(final DownloadRecord record, final InsBeanDao dao) {
        VideoTrimmer.trimAndCrop(getActivity(), record, new VideoTrimmer.CutCallback() {
            @Override
            public void onCommandReady(File outFile, String[] args, long duration) {
                runCmd(dao, record, outFile, args, duration);
            }

            @Override
            public void onPrepareFailed() {
                downloadSuccess(dao, record);
            }
        });
    }

    private void runCmd(final InsBeanDao dao, final DownloadRecord record, File file, String[] args, long duration) {
    }

    public abstract void onDownloadProgressChanged(int percentsDone);

    public abstract void downloadSuccess(InsBeanDao dao, DownloadRecord record);
}
