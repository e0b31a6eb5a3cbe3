/*
 * Every second, on a Handler created with the service, checks the activity at the top of the
 * running task and shows a long account-safety toast when that activity's package name does not
 * contain this app's package name. START_STICKY asks the system to restart the service after it is
 * killed, and onDestroy drops the pending check.
 */
package com.torrono.tv.lib.plugin;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.util.List;

public class AntiHijackService extends Service {
    private Handler handler = new Handler();

    public AntiHijackService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A later start replaces the running loop, so only one loop polls.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                ComponentName cn = tasks.get(0).topActivity;
                // This is a substring test, not equality: a package such as "com.a.b.x" counts as
                // this app's own when this app's package is "com.a.b".
                if (!cn.getPackageName().contains(getApplicationContext().getPackageName())) {
                    Toast.makeText(getApplicationContext(), "脑力大冒险已进入后台运行，请注意您的账号安全！",
                            Toast.LENGTH_LONG).show();
                }
                // Reposts itself until the service is destroyed or started again.
                handler.postDelayed(this, 1000);
            }
        }, 1000);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

}
