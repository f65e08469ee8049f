/*
 * Downloads a media URL to a local path over the shared OkHttp client, resumes from a ".temp" file
 * beside the target when it can, then hands the finished file to MediaFileUtils.saveToGallery.
 * downloadUrl checks the URL and calls downloadFile, whose asynchronous callback chooses between
 * reusing a file, resuming and downloading again, and copyStreamWithProgress moves the bytes and
 * reports percentage progress. Results go through MediaFiles.DownloadListener: success is reported
 * by saveToGallery, failures by onDownloadStatus(false, ...) here. getSavePath builds the target
 * path from an MD5 of the URL.
 */
package app.util;

import android.text.TextUtils;

import app.proxy.AppProxyFactory;

import app.util2.log.Logger;

import com.mt.framework.application.FrameworkApplication;

import okhttp3.Call;
import okhttp3.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class DownloadUtils {

    /**
     * 拷贝缓冲流
     */
    public static void copyStream(MediaFiles.DownloadListener listener, InputStream is, OutputStream os, RandomAccessFile mFileTemp, boolean reportProgress, long totalProgress, long total) throws IOException {
        // Plain delegate to copyStreamWithProgress with the same arguments.
        copyStreamWithProgress(listener,is, os, mFileTemp, reportProgress, totalProgress, total);
    }
    /**
     * Copies in 8 KB chunks into os when given, otherwise into mFileTemp, then closes the
     * destination it wrote to and finally the input. totalProgress is the byte count already on
     * disk, so a resumed download starts from its existing percentage. An IOException from read or
     * write propagates to the caller.
     */
    public static void copyStreamWithProgress(MediaFiles.DownloadListener listener, InputStream is, OutputStream os, RandomAccessFile mFileTemp, boolean reportProgress, long totalProgress, long total) throws IOException {
        int len;
        byte[] buf = new byte[8192];
        int lastProgress = 0;

        while ((len = is.read(buf)) != -1) {
            if (reportProgress) {
                totalProgress += len;
                // Percent of total including bytes already present: with 40,000 of 100,000 bytes
                // on disk and an 8,192-byte read, 48,192 * 100 / 100,000 gives 48.
                int progress =
                        (int) (( totalProgress* 100f) / total);

                // Reports only when progress is at least 2 points above the last report: after 10,
                // the next report comes at 12 or more. The first report needs at least 2.
                if (progress > 0 && progress > (lastProgress + 1)) {
                    Logger.tag("MtDownload").log("progress:" + progress);
                    listener.onDownloadProgress(progress);
                    lastProgress = progress;
                }

            }

            if (os != null) {
                os.write(buf, 0, len);
            } else if (mFileTemp != null) {
                mFileTemp.write(buf, 0, len);
            }
        }

        if (os != null) {
            os.flush();
            os.close();

        }else if(mFileTemp!=null){
            mFileTemp.close();
        }

        is.close();

    }


    /**
     * Only strings starting with "http" (https included) are fetched; anything else, null or empty
     * included, fails at once through the listener. sourceType 2 is what turns on progress and the
     * fake-download notice.
     */
    public static void downloadUrl(int sourceType, String mediaUrl, String path, MediaFiles.DownloadListener listener) {
        // 判断是否为网络链接
        if (!TextUtils.isEmpty(mediaUrl) && mediaUrl.startsWith("http")) {
            DownloadUtils.downloadFile(mediaUrl, path, listener, sourceType == 2);
        } else {
            listener.onDownloadStatus(false, path, new NullPointerException("mediaUrl is null or not startWith http:" + mediaUrl));
        }
    }

    // 下载文件
    public static void downloadFile(final String mediaUrl, final String path, final MediaFiles.DownloadListener listener, boolean needProgress) {
        // The partial data lives at path + ".temp" and is renamed to path only after a full copy.
        File file = new File(path);
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(mediaUrl).build();
        File tempFile = new File(file.getPath() + ".temp");
        // enqueue runs onFailure and onResponse on an OkHttp worker thread, so every listener call
        // from here arrives off the main thread.
        AppProxyFactory.getProxy().getHttp().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                listener.onDownloadStatus(false, path, e == null ? new IOException("Download Error onFailure: " + mediaUrl) : e);
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                try {
                    // Any status other than 200, 206 included, is thrown and ends in the catch
                    // below as a failed download.
                    if(response.code()!=200){
                        throw new com.bumptech.glide.load.HttpException("http code error:"+response.code(),response.code());
                    }
                    long contentLength = response.body().contentLength();
                    Logger.tag("MtDownload").verbose("getContentLength:" + contentLength);
                    InputStream input = response.body().byteStream();
                    boolean flagCopyStreamByStream;
                    // An existing final file of exactly contentLength is saved again without
                    // downloading; any other existing final file is deleted, along with the temp
                    // file, and downloaded again. With no final file, a temp file of exactly
                    // contentLength is renamed and saved, a shorter one is resumed and a longer
                    // one is deleted. With contentLength -1, every temp file counts as longer and
                    // is discarded.
                    if (file.exists()) {
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        flagCopyStreamByStream = false;
                        if (file.length() == contentLength) {
                            // 保存
                            MediaFileUtils.saveToGallery(FrameworkApplication.getApplication(), file, listener);
                            return;
                        } else {
                            file.delete();
                        }
                    } else {
                        if (tempFile.exists()) {
                            if (tempFile.length() == contentLength) {
                                tempFile.renameTo(file);
                                // 保存
                                MediaFileUtils.saveToGallery(FrameworkApplication.getApplication(), file, listener);
                                return;
                            } else {
                                if (tempFile.length() <= contentLength) {
                                    flagCopyStreamByStream = true;
                                } else {
                                    tempFile.delete();
                                    flagCopyStreamByStream = false;
                                }
                            }
                        } else {
                            // 不存在实际文件，也不存在临时文件
                            flagCopyStreamByStream = false;
                        }
                    }

                    // A length of 0 or -1 leaves no base for a percentage, so when progress was
                    // asked for the listener gets onFakeDownload instead.
                    boolean flagFakeDownload = contentLength <= 1;
                    if (flagFakeDownload && needProgress) {
                        listener.onFakeDownload();
                    }
                    // A zero-length body fails with a null exception; -1 carries on and copies
                    // until the stream ends.
                    if (contentLength == 0) {
                        listener.onDownloadStatus(false, path, null);
                        return;
                    }
                    Logger.tag("MtDownload").verbose("path:" + path);
                    RandomAccessFile mFileTemp = null;
                    boolean flagCopyStream = false;
                    // Resuming skips the stored byte count from the start of the full 200 response
                    // instead of requesting a range; if skip returns fewer bytes, the temp file is
                    // closed and deleted and the code falls back to a full download. Mode "rwd"
                    // writes file content to the device synchronously.
                    if (flagCopyStreamByStream) {

                        // 断点下载
                        mFileTemp = new RandomAccessFile(tempFile.getPath(), "rwd");
                        // 已下载的文件大小与开始下载位置一致
                        if (input.skip(tempFile.length()) == tempFile.length()) {
                            flagCopyStream = true;
                        } else {
                            mFileTemp.close();
                            tempFile.delete();
                        }
                    }
                    // Progress needs a length above 1 and a caller that asked for it; this also
                    // keeps copyStreamWithProgress from dividing by 0 or -1.
                    final boolean reportProgress = !flagFakeDownload && needProgress;
                    // contentLength > 0, or -1 when the server gives no length
                    if (flagCopyStream) {
                        // Moves the write position to the end so new bytes append; the same length
                        // is passed as the starting progress offset.
                        mFileTemp.seek(tempFile.length());
                        copyStream(listener,input, null, mFileTemp, reportProgress, tempFile.length(), contentLength);
                    } else {// 重新下载

                        // FileOutputStream truncates any leftover temp file, so the copy starts
                        // from zero; mFileTemp is not written here because os is non-null.
                        OutputStream output = new FileOutputStream(tempFile.getPath());
                        copyStream(listener,input, output, mFileTemp, reportProgress, 0, contentLength);
                    }
                    // Reached only after copyStream returns normally; an IOException mid-copy
                    // leaves the partial temp file for a later attempt to resume.
                    tempFile.renameTo(file);
                    // 保存
                    MediaFileUtils.saveToGallery(FrameworkApplication.getApplication(), file, listener);
                } catch (Exception e) {
                    // Catches the status error, I/O failures and a null response body alike.
                    listener.onDownloadStatus(false, path, e);
                } finally {
                    // Runs on every path, including the early returns after saving an existing
                    // file.
                    response.close();
                }
            }
        });
    }


    /**
     * 获取下载链接对应的保存路径
     *
     * @param url 下载链接
     * @return 保存路径
     */
    public static String getSavePath(String url, int mediaType, String extraName) {
        // getSaveDirectory returns a stored save_path without creating it, so this mkdirs covers
        // that case too.
        String name = MediaFiles.getSaveDirectory();
        File path = new File(name);
        if (!path.exists()) {
            path.mkdirs();
        }
        name += "/";
        // The name is IMG_ or VIDEO_ plus the MD5 hex of the URL plus extraName, so the same URL
        // always maps to the same file, which is what lets downloadFile reuse or resume it. Any
        // mediaType other than 1 or 2 appends the text "null".
        name += MediaFiles.buildMediaName(Md5Util.md5Hex(url), mediaType, extraName);
        return name;
    }
}
