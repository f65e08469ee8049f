/*
 * Uncaught-exception handler that appends crash reports to a log file under the public Downloads
 * directory before passing the crash on. init stores the context and installs this handler ahead
 * of the previous default handler, which is saved. For each crash, the handler collects app and
 * device details, which is skipped while a valid log file already exists. It then writes those
 * details, the stack trace and a timestamp to the file, and hands the exception to the saved
 * handler.
 */
package app.proxy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import app.util2.DateUtils;
import app.util2.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public Thread.UncaughtExceptionHandler defaultHandler;
    public static CrashHandler instance;
    public Context context;

    /**
     * Lazily creates the single handler. init still has to be called before any crash can be
     * recorded.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    synchronized (CrashHandler.class) {
                        instance = new CrashHandler();
                    }
                }
            }
        }
        return instance;
    }

    public final Map<String, String> collectDeviceInfo() {
        Map<String, String> infoMap = new HashMap<>();
        // Device details are gathered only when no valid log already exists. A log that is still
        // valid therefore gets stack traces and times without another device header.
        if (!hasValidLogFile()) {
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (info != null) {
                    // An empty version name is recorded as the text "null".
                    String versionName = TextUtils.isEmpty(info.versionName) ? "null" : info.versionName;
                    String versionCode = String.valueOf(info.versionCode);
                    infoMap.put("appId", context.getPackageName());
                    infoMap.put("versionName", versionName);
                    infoMap.put("versionCode", versionCode);
                }
                infoMap.put("DeviceBrand", DeviceInfo.getBrand());
                infoMap.put("DeviceModel", DeviceInfo.getModel());
                infoMap.put("AndroidVersion", DeviceInfo.getAndroidVersion());
                // Every public static Build field is recorded by its name; a field that cannot be
                // read this way (an instance field, a null value) is left out.
                Field[] fields = Build.class.getFields();
                if (fields != null && fields.length > 0) {
                    for (Field field : fields) {
                        field.setAccessible(true);
                        try {
                            infoMap.put(field.getName(), field.get(null).toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return infoMap;
    }

    /**
     * 日志文件已过期或超过50KB时删除
     *
     * @return 日志文件是否仍然存在
     */
    public final boolean hasValidLogFile() {
        String logFile = getLogFilePath(context);
        File file = new File(logFile);
        // The file is deleted when DateUtils.isSameDate with the "MM" pattern returns false for
        // its modification time, or when it grows past 50 * 1024 = 51200 bytes. The method then
        // reports whether the file still exists.
        if (file.exists() && (!DateUtils.isSameDate(file.lastModified(), "MM") || file.length() > 50 * 1024)) {
            file.delete();
        }
        return file.exists();
    }

    /**
     * 获取一个崩溃日志存放的文件路径
     * @param context 上下文
     * @return 日志文件路径
     */
    public String getLogFilePath(Context context) {
        // The path is Downloads/<package name>/CrashFail.log. mkdirs runs on every call, and its
        // result is not checked.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + context.getPackageName());
        dir.mkdirs();
        return dir.getPath() + "/CrashFail.log";
    }

    /**
     * crash发生时，处理异常
     *
     * @param throwable 异常信息
     * @return 始终返回false
     */
    public boolean handleException(Throwable throwable) {
        // Without a context, nothing is written. This is the case when init has not been called.
        if (throwable == null || context == null) {
            return false;
        }
        Map<String, String> deviceMap = collectDeviceInfo();
        saveCrashLog(throwable, deviceMap);
        // Every path returns false, so uncaughtException passes each crash on to the saved default
        // handler whenever one exists.
        return false;
    }

    public void init(Context context) {
        this.context = context;
        // The previous handler is kept so that crashes still reach it after logging.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    public void saveCrashLog(Throwable ex, Map<String, String> infos) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : infos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Each detail becomes a key=value line, in the map's iteration order.
            sb.append(key).append("=").append(value).append("\n");
        }

        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        // 循环着把所有的异常信息写入writer中
        try {
            // The causes are printed after the main trace, walking the getCause chain until it
            // reaches null.
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            sb.append(writer.toString());
        } finally {
            printWriter.close();
            try {
                writer.close();
            } catch (IOException e) {
                Log.e("CrashHandler", "saveErrorMessages:" + e.getMessage());
            }
        }
        // The timestamp line comes after the traces, so each report ends with its time.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        sb.append("time").append("=").append(time).append("\n");
        // The report is written only when external storage is mounted. Otherwise it is dropped.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(getLogFilePath(context), "rw");
                // Seeking to the current length makes each report append to the file instead of
                // overwriting it.
                raf.seek(raf.length());
                raf.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (!handleException(throwable)) {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }
}
