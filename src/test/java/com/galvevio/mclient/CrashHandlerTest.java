/*
 * Checks that MyApp.onCreate installs CrashHandler's singleton as the default uncaught-exception
 * handler. The handler must write exactly one log file under the app's "crash" folder, naming the
 * thread and the exception. It must then forward the same throwable to whichever handler was the
 * default before. The earlier default is captured first and restored in finally, so the
 * replacement does not carry over into other tests.
 */
package com.galvevio.mclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** An uncaught exception is logged to the app's files, then the earlier handler runs. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionIsWrittenThenPassedOn() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        final Throwable[] passedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // This recording handler is installed before onCreate, so it is the default that
        // CrashHandler replaces and must pass the crash on to.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn[0] = e;
            }
        });
        try {
            app.onCreate();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertSame(CrashHandler.getInstance(), handler);

            IllegalStateException crash = new IllegalStateException("boom");
            handler.uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, passedOn[0]);
            File[] logs = new File(app.getFilesDir(), "crash").listFiles();
            // Exactly one log file is expected, so the crash folder must hold nothing else when
            // this test runs.
            assertEquals(1, logs.length);
            String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
            assertTrue(log, log.contains("Thread: " + Thread.currentThread().getName()) && log.contains("IllegalStateException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
