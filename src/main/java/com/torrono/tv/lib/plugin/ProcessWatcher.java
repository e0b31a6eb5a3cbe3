/*
 * Runs a background check on its own HandlerThread that keeps the host process alive only while at
 * least one registered plugin process is running. Each check compares the running app processes
 * with the names in PluginRegistry.processNames. For every registered name that is missing, it
 * asks the registry provider through "retrieveRunningProcesses". If none of them is running, it
 * finishes the held activity, stops itself and kills its own process. The watching flag makes the
 * first start the only one that schedules the check.
 */
package com.torrono.tv.lib.plugin;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;

import com.torrono.tv.lib.plugin.registry.PluginRegistry;
import com.torrono.tv.lib.plugin.log.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcessWatcher extends Service implements Handler.Callback {

    int interval = 100;
    Handler watcherHandler;
    HandlerThread watcherThread;
    boolean watching = false;

    public ProcessWatcher() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the watcher can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The check runs on this thread, not the main thread, so the process scans and the
        // provider calls do not block the UI.
        watcherThread = new HandlerThread("Watcher");
        watcherThread.start();
        watcherHandler = new Handler(watcherThread.getLooper(), this);
        Logger.logError("wtf", "creating watcher...");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (watcherHandler != null) {
            watcherHandler.removeCallbacksAndMessages(null);
            watcherHandler = null;
        }
        // Quitting the looper after removing callbacks ends the thread even if a check is still
        // queued.
        watcherThread.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag is never reset, so later start commands neither schedule a second loop nor
        // restart a stopped one.
        if (!watching) {
            watching = true;
            Logger.logError("wtf", "start watching...");
            watcherHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
                    boolean foundImportantProcess = false;
                    for (Map.Entry process : PluginRegistry.processNames.entrySet()) {
                        boolean found = false;
                        Iterator<ActivityManager.RunningAppProcessInfo> it = processInfos.iterator();
                        while (it.hasNext()) {
                            ActivityManager.RunningAppProcessInfo info = it.next();
                            // Process names must match the registry keys exactly. A single match
                            // for a key also sets foundImportantProcess, so one live plugin
                            // process is enough to keep the host running.
                            if (info.processName.equals(process.getKey())) {
                                found = true;
                                foundImportantProcess = true;
                                break;
                            }
                        }
                        if (!found) {
                            final Bundle args = new Bundle();
                            args.putString("processName", (String) process.getKey());
                            Logger.logError("wtf", "retrieve process:" + process.getKey());
                            // The provider call is made once for each missing name on every tick.
                            // It is not limited to the first time a process is missed.
                            getApplicationContext().getContentResolver().call(Uri.parse(PluginRegistry.PROVIDER_URI), "retrieveRunningProcesses", null, args);
                        }
                    }
                    // An empty processNames map also lands here, so the host exits after the
                    // first second if no plugin process is registered.
                    if (!foundImportantProcess) {
                        // The activity is finished, and the service stopped, before the process is
                        // killed, because nothing after killProcess can be relied on to run.
                        ActivityHolder.getInstance().finishActivity();
                        stopSelf();
                        Logger.logError("wtf", "killing host process...");
                        Process.killProcess(Process.myPid());
                        System.exit(0);
                        return;
                    }
                    // After the first one-second delay, checks repeat every interval ms, which is
                    // 100.
                    // Read once: onDestroy on the main thread may clear the field meanwhile.
                    Handler handler = watcherHandler;
                    if (handler != null) {
                        handler.postDelayed(this, interval);
                    }
                }
            }, 1000);
        }
        return START_STICKY;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false sends any message on to Handler's own handleMessage. Only posted
        // Runnables are used here.
        return false;
    }
}
