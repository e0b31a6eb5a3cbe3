/*
 * Installs plugin APKs into per-package directories and registers them by parsing them into
 * PluginRegistry.packages. Both install paths follow the same order: refuse if the package is
 * running, clear old files, parse, log any permissions the host did not declare, then copy native
 * libraries. Results are int codes: 1 success, 0 empty package name (extracted only), -1 package
 * running, -2 missing source, -4 unparsable or unregistered APK, -5 native library copy failed.
 */
package com.torrono.tv.lib.plugin.biz;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;

import com.torrono.tv.lib.plugin.registry.PluginRegistry;
import com.torrono.tv.lib.plugin.log.Logger;
import com.torrono.tv.lib.plugin.parser.PluginPackageParser;
import com.torrono.tv.lib.plugin.reflect.NativeLibCopier;
import com.torrono.tv.lib.plugin.reflect.PluginFileUtils;
import com.torrono.tv.lib.plugin.reflect.PluginPaths;

import java.io.File;

public class PluginInstaller {

    private static final String TAG = PluginInstaller.class.getSimpleName();


    /**
     * When returnPackage is empty, the package name is read from the archive itself. A file the
     * package manager cannot read then returns -4 before anything on disk is touched.
     */
    public static int installApk(Context context, String sourcePath, String returnPackage, boolean uninstall) {
        if (TextUtils.isEmpty(sourcePath)) return -2;
        File source = new File(sourcePath);
        if (!source.exists()) return -2;
        String packageName = returnPackage;
        if (TextUtils.isEmpty(packageName)) {
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(sourcePath, 0);
            if (packageInfo == null) {
                return -4;
            }
            packageName = packageInfo.packageName;
        }

        if (PluginRegistry.runningPackages.containsKey(packageName)) {
            return -1;
        }

        // With uninstall the whole plugin directory is removed. Without it only the lib,
        // dalvik-cache and apk directories are cleared, so anything else kept for the plugin
        // survives the reinstall.
        if (uninstall) {
            PluginFileUtils.deleteRecursively(new File(PluginPaths.getPluginDir(context, packageName)));
        } else {
            PluginFileUtils.deleteRecursively(new File(PluginPaths.getLibDir(context, packageName)));
            PluginFileUtils.deleteRecursively(new File(PluginPaths.getDalvikCacheDir(context, packageName)));
            PluginFileUtils.deleteRecursively(new File(PluginPaths.getApkDir(context, packageName)));
        }
        File target = new File(PluginPaths.getBaseApkPath(context, packageName));
        PluginFileUtils.copyFile(sourcePath, PluginPaths.getBaseApkPath(context, packageName));


        // The old registry entry is removed before parsing, so the containsKey check below
        // reflects this parse and not a stale earlier install.
        PluginRegistry.packages.remove(packageName);
        PluginPackageParser pluginPackageParser = PluginPackageParser.create(context);
        pluginPackageParser.loadPlugin(target, 0);
        if (!PluginRegistry.packages.containsKey(packageName)) {
            return -4;
        }

        // A permission the host did not declare is only logged. The install carries on.
        for (PermissionInfo permissionInfo : PluginRegistry.packages.get(packageName).permissions) {
            if (!PluginRegistry.hostPermissions.contains(permissionInfo.name)) {
                Logger.logError(TAG, "plugin install failed,permission not declared:" + permissionInfo.name);
            }
        }

        int ret = NativeLibCopier.copyNativeLibraries(new File(PluginPaths.getBaseApkPath(context, packageName)),new File(PluginPaths.getLibDir(context, packageName)));
        // A native library failure removes the whole plugin directory, including the APK just
        // copied, so a failed install leaves no files behind.
        if( ret != 1) {
            PluginFileUtils.deleteRecursively(new File(PluginPaths.getPluginDir(context, packageName)));
            Logger.logError(TAG, "copy plugin native libraries failed!");
            return -5;
        }

        return 1;
    }

    /**
     * Re-registers a plugin whose base APK is already in place at the base APK path, without
     * copying any source. Dalvik cache and native libraries are always rebuilt. Only uninstall
     * also wipes the data directory.
     */
    public static int installExtracted(Context context, String packageName, boolean uninstall) {
        if (TextUtils.isEmpty(packageName)) {
            return 0;
        }

        if (PluginRegistry.runningPackages.containsKey(packageName)) {
            return -1;
        }

        if (uninstall) {
            PluginFileUtils.deleteRecursively(new File(PluginPaths.getDataDir(context, packageName)));
        }

        PluginFileUtils.deleteRecursively(new File(PluginPaths.getDalvikCacheDir(context, packageName)));
        PluginFileUtils.deleteRecursively(new File(PluginPaths.getLibDir(context, packageName)));

        PluginRegistry.packages.remove(packageName);
        PluginPackageParser pluginPackageParser = PluginPackageParser.create(context);
        pluginPackageParser.loadPlugin(new File(PluginPaths.getBaseApkPath(context, packageName)), 0);
        if (!PluginRegistry.packages.containsKey(packageName)) {
            return -4;
        }

        for (PermissionInfo permissionInfo : PluginRegistry.packages.get(packageName).permissions) {
            if (!PluginRegistry.hostPermissions.contains(permissionInfo.name)) {
                Logger.logError(TAG, "plugin install failed,permission not declared:" + permissionInfo.name);
            }
        }

        int ret = NativeLibCopier.copyNativeLibraries(new File(PluginPaths.getBaseApkPath(context, packageName)),new File(PluginPaths.getLibDir(context, packageName)));
        if(ret != 1) {
            PluginFileUtils.deleteRecursively(new File(PluginPaths.getPluginDir(context, packageName)));
            Logger.logError(TAG, "copy plugin native libraries failed!");
            return -5;
        }

        return 1;
    }

    /**
     * Deletes the whole plugin directory unless the package is marked running. In that case it
     * only logs and returns.
     */
    public static void clearCache(Context context, String packageName) {
        if (PluginRegistry.runningPackages.containsKey(packageName)) {
            Logger.logError(TAG, "uninstall plugin failed, process is under running!!!");
            return;
        }
        PluginFileUtils.deleteRecursively(new File(PluginPaths.getPluginDir(context, packageName)));

    }


}
