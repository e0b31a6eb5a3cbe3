package com.torrono.tv.lib.plugin.bootstrap;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.torrono.tv.lib.plugin.log.LogcatReader;
import com.torrono.tv.lib.plugin.log.Logger;
import com.torrono.tv.lib.plugin.reflect.ProcessUtils;
import com.torrono.tv.lib.plugin.registry.PackageRecord;
import com.torrono.tv.lib.plugin.registry.PluginRegistry;

import java.io.File;
import java.util.Collections;

/**
 * Starts the plugin runtime in every process of the host. In the main process it fills the
 * registry from the host's own manifest and opens the native log.
 */
public class PluginHost {

    private static final String TAG = PluginHost.class.getSimpleName();
    private Context context;

    public static PluginHost create() {
        return new PluginHost();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void start() {
        // Once per process: a second start would add the puppets again.
        if (PluginRegistry.ready || !ProcessUtils.isMainProcess(context)) {
            return;
        }
        try {
            PackageInfo host = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
            if (host.requestedPermissions != null) {
                Collections.addAll(PluginRegistry.hostPermissions, host.requestedPermissions);
            }
            if (host.activities != null) {
                for (ActivityInfo info : host.activities) {
                    ResolveInfo resolveInfo = new ResolveInfo();
                    resolveInfo.activityInfo = info;
                    addPuppet(info, resolveInfo);
                }
            }
            if (host.services != null) {
                for (ServiceInfo info : host.services) {
                    ResolveInfo resolveInfo = new ResolveInfo();
                    resolveInfo.serviceInfo = info;
                    addPuppet(info, resolveInfo);
                }
            }
            if (host.providers != null) {
                for (ProviderInfo info : host.providers) {
                    PackageRecord record = puppetProcess(info);
                    if (record != null) record.providers.add(info);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(TAG, "host package not found: " + e.getMessage());
        }
        Logger.init(context.getFilesDir().getAbsolutePath() + File.separator + "plugin.log");
        LogcatReader.getInstance().startLogging();
        PluginRegistry.ready = true;
    }

    private void addPuppet(ComponentInfo info, ResolveInfo resolveInfo) {
        PackageRecord record = puppetProcess(info);
        if (record == null) return;
        // KeepAliveService$Pxx keeps the process alive; it is not a puppet for plugin services.
        if (resolveInfo.activityInfo != null) {
            record.activities.add(resolveInfo);
        } else if (!info.name.contains("KeepAliveService")) {
            record.services.add(resolveInfo);
        }
    }

    /**
     * The record of the puppet process (<package>:Pxx) that a stub component runs in, or null for
     * a component of the host's own processes.
     */
    private PackageRecord puppetProcess(ComponentInfo info) {
        String process = info.processName;
        if (process == null || !process.startsWith(context.getPackageName() + ":P")) {
            return null;
        }
        PackageRecord record = PluginRegistry.staticProcesses.get(process);
        if (record == null) {
            record = new PackageRecord();
            PluginRegistry.staticProcesses.put(process, record);
        }
        return record;
    }
}
