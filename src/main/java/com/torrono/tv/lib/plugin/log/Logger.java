/*
 * Sends messages either to Android's log or to a native log reached through JNI. init opens the
 * native side with a path and keeps the returned handle in nativeHandle, where -1 means none is
 * open. write, read and clear act only while a handle is held, and clear resets it to -1 so that
 * init can open a log again.
 */
package com.torrono.tv.lib.plugin.log;

import android.util.Log;

public class Logger {

    /**
     * Gates only logError and logInfo; write and the native log ignore it.
     */
    private static boolean enabled = true;
    private static long nativeHandle = -1;

    static {
        // Loads the "logger" native library when the class is first used, so that the native
        // methods can resolve.
        System.loadLibrary("logger");
    }

    public static void clear() {
        if(-1 != nativeHandle) {
            native_clear(nativeHandle);
            nativeHandle = -1;
        }
    }

    public static void logError(String tag, String msg) {
        if(enabled) {
            Log.e(tag, msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        if(enabled) {
            Log.i(tag, msg);
        }
    }

    /**
     * A second init while a log is open is ignored, and the first path stays in use.
     */
    public static void init(String logPath) {
        if(-1 == nativeHandle) {
            nativeHandle = native_init(logPath);
        }
    }

    /**
     * Returns null when no native log is open.
     */
    public static String read() {
        if(-1 != nativeHandle) {
            return native_read(nativeHandle);
        }
        return null;
    }

    /**
     * Logcat is tracked only while a native log is open to take its lines.
     */
    public static boolean shouldTrackLog() {
        return -1 != nativeHandle;
    }

    public static void setEnabled(boolean en) {
        enabled = en;
    }

    public static void write(String msg) {
        if(-1 != nativeHandle) {
            native_write(nativeHandle, msg);
        }
    }

    private static native void native_clear(long handle);

    private static native long native_init(String logPath);

    private static native String native_read(long handle);

    private static native void native_write(long handle, String msg);

}
