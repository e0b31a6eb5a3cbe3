/*
 * Builds the on-disk layout for plugins: a Plugin folder beside the app's files directory, one
 * subfolder per plugin name, and apk, dalvik-cache, data and lib folders inside that. Each
 * directory getter creates its folder if it is missing before returning the path, so callers can
 * write into it at once.
 */
package com.torrono.tv.lib.plugin.reflect;

import android.content.Context;

import java.io.File;

public class PluginPaths {

    /**
     * mkdir creates a single level and its result is ignored; this works because every getter
     * first builds the parent through getPluginDir or getPluginRootDir.
     */
    private static void ensureDirectory(String dir) {
        File pluginDir = new File(dir);
        if(!pluginDir.exists()) {
            pluginDir.mkdir();
        }
    }

    public static String getApkDir(Context context, String plugin) {
        String apkDir =  getPluginDir(context, plugin) + File.separator + "apk";
        ensureDirectory(apkDir);
        return apkDir;
    }

    public static String getBaseApkPath(Context context, String plugin) {
        // Only the apk folder is created here, not the file itself.
        return getApkDir(context, plugin) + File.separator + "base-1.apk";
    }

    public static String getDalvikCacheDir(Context context, String plugin){
        String dalvikCacheDir = getPluginDir(context, plugin) + File.separator + "dalvik-cache";
        ensureDirectory(dalvikCacheDir);
        return dalvikCacheDir;
    }

    public static String getDataDir(Context context, String plugin) {
        String dataDir = getPluginDir(context, plugin) + File.separator + "data";
        ensureDirectory(dataDir);
        return dataDir;
    }

    public static String getPluginRootDir(Context context){
        String pluginRootDir = context.getFilesDir().getParentFile().getAbsolutePath() + File.separator + "Plugin";
        ensureDirectory(pluginRootDir);
        return pluginRootDir;
    }

    public static String getLibDir(Context context, String plugin) {
        String libDir =  getPluginDir(context, plugin) + File.separator + "lib";
        ensureDirectory(libDir);
        return libDir;
    }

    public static String getPluginDir(Context context, String plugin) {
        String pluginDir = getPluginRootDir(context) + File.separator + plugin;
        ensureDirectory(pluginDir);
        return pluginDir;
    }
}
