/*
 * Runs one shell command at a time through the adb client with a time limit, and returns its
 * combined stdout and stderr as text, or null. A single shared instance keeps an authorized flag.
 * init sets that flag on a background thread by checking that "echo ok" answers "ok", so
 * isAuthorized is only meaningful once init's callback has run. executeCommand starts the process
 * and drains its output on a second thread while it waits. It destroys any process it started
 * before returning.
 */
package com.fenvevia.ckzs;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Runs commands through the head unit's own adb ("adb shell CMD").
 */
public final class AdbHelper {
    private static final String TAG = "AdbHelper";
    private static final int DEFAULT_TIMEOUT_MS = 5000;
    private static final AdbHelper INSTANCE = new AdbHelper();
    /**
     * Volatile because init writes it from the AdbInit thread while callers read it from other
     * threads; it stays false until that check finishes.
     */
    private volatile boolean authorized = false;

    private AdbHelper() {
    }

    public static AdbHelper getInstance() {
        return INSTANCE;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * On a thread: authorized when "echo ok" answers ok; then onReady runs either way.
     */
    public void init(Context context, Runnable onReady) {
        new Thread(() -> {
            String out = executeCommand("echo ok");
            authorized = out != null && out.trim().equals("ok");
            L.INSTANCE.i(TAG, "init: authorized=" + authorized);
            if (onReady != null) {
                onReady.run();
            }
        }, "AdbInit").start();
    }

    public String executeCommand(String cmd) {
        return executeCommand(cmd, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Returns the command's output, or null when it fails, exits non-zero or outlasts the timeout.
     */
    public String executeCommand(String cmd, int timeoutMs) {
        Process process = null;
        try {
            process = new ProcessBuilder("adb", "shell", cmd).redirectErrorStream(true).start();
            final InputStream in = process.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Output is drained concurrently, so a command that writes more than the pipe can
            // buffer does not block until the timeout.
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                int n;
                try {
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception ignored) {
                }
            }, "AdbOut");
            reader.start();
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                L.INSTANCE.w(TAG, "timeout: " + cmd);
                return null;
            }
            // The process has exited, but the reader may still be copying the last bytes, so it
            // gets up to the same timeout to reach the end of the stream.
            reader.join(timeoutMs);
            if (process.exitValue() != 0) {
                return null;
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            L.INSTANCE.w(TAG, "executeCommand fail: " + e.getMessage());
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
