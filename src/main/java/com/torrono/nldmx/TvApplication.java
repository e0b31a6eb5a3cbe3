/*
 * Starts the plugin host as soon as a base context is attached, then watches the Home key for the
 * application's lifetime.
 */
package com.torrono.nldmx;

import android.app.Application;
import android.content.Context;

import com.torrono.tv.lib.plugin.bootstrap.PluginHost;
import com.torrono.tv.lib.plugin.log.Logger;
import com.torrono.tv.lib.plugin.monitor.HomeKeyMonitor;

/**
 * Application入口
 */
public class TvApplication extends Application implements HomeKeyMonitor.HomePressListener {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Logging is turned on before the plugin host starts, so its start-up can already be
        // logged.
        Logger.setEnabled(true);

        // 插件加载接口初始化
        PluginHost host = PluginHost.create();
        // Given the base context, because attachBaseContext runs before onCreate and the
        // Application's own context is not ready yet.
        host.setContext(base);
        host.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The same monitor instance is registered here and unregistered in onTerminate;
        // onHomePressed leaves Home presses without any action.
        HomeKeyMonitor.getInstance(this).register();
        HomeKeyMonitor.getInstance(this).setListener(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        HomeKeyMonitor.getInstance(this).unregister();
    }

    @Override
    public void onHomePressed() {
    }
}
