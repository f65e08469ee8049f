/*
 * Checks the crash handler that the app start installs as the default for every thread. Its
 * defaultHandler is replaced by a lambda that records the throwable, and then uncaughtException is
 * called directly on the test thread. The log file must hold the exception line, its cause's
 * message and a time= entry, and the same throwable must reach the replaced handler.
 */
package app.proxy;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionLeavesCrashLogAndIsPassedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app start installed the handler for every thread.
        CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
        assertSame(CrashHandler.getInstance(), handler);
        Throwable[] passedOn = new Throwable[1];
        // A one-element array lets the lambda store the throwable, since a lambda may only capture
        // effectively final locals.
        handler.defaultHandler = (thread, e) -> passedOn[0] = e;

        RuntimeException crash = new RuntimeException("boom", new IllegalStateException("root cause"));
        handler.uncaughtException(Thread.currentThread(), crash);

        File log = new File(handler.getLogFilePath(app));
        assertTrue(log.getPath().endsWith("/Download/com.fbtake.downloader/CrashFail.log"));
        // ISO_8859_1 maps every byte to a character, so reading the log cannot fail on its
        // encoding.
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("java.lang.RuntimeException: boom"));
        assertTrue(text.contains("root cause"));
        assertTrue(text.contains("time="));
        assertSame(crash, passedOn[0]);
    }
}
