package com.galvevio.mclient;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes an uncaught exception to a crash log in the app's files, then hands it to the handler
 * that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance = new CrashHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // a second init keeps the handler found by the first, so this one never calls itself
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Date now = new Date();
        File dir = new File(context.getFilesDir(), "crash");
        dir.mkdirs();
        File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(now) + ".log");
        try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
            writer.println("Thread: " + thread.getName());
            ex.printStackTrace(writer);
        } catch (IOException e) {
            // nothing more can be done while crashing
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
