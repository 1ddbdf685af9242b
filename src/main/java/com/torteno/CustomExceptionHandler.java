/*
 * Records uncaught exceptions before passing them on to the handler that was the default when this
 * one was built. The throwable's stack trace is rendered into a string, appended to exception.log
 * under localPath when that path is set, and the original thread and throwable then go to the
 * earlier handler.
 */
package com.torteno;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH;
    private String localPath;
    private String url;
    private String TAG="CustomEx";

    public CustomExceptionHandler(String localPath, String url) {
        this.localPath = localPath;
        this.url = url;
        // Captured at construction, before this instance can be installed, so it holds the
        // previous default handler.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.d(TAG, "uncaughtException: ");
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        if (localPath != null) {
            writeToFile(stacktrace, "exception.log");
        }
        if (url != null) {
            sendToServer();
        }

        // Delegating last keeps the earlier handler's crash behaviour, which runs only after the
        // trace is written.
        defaultUEH.uncaughtException(t, e);
    }

    // Appends the stack trace to the given file in localPath
    private void writeToFile(String currentStacktrace, String fileName) {
        Log.d(TAG, "writeToFile: ");
        try {
            File dir = new File(localPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File mFile = new File(dir, fileName);
            // Append mode makes traces from successive crashes pile up in one file.
            FileWriter fWriter = new FileWriter(mFile, true);
            fWriter.append(currentStacktrace);
            fWriter.flush();
            fWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendToServer() {
    }
}
