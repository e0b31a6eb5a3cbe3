/*
 * Receives plugin life-cycle broadcasts and only logs the integer "pluginLifeCircle" extra.
 */
package com.torrono.tv.lib.plugin.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrono.tv.lib.plugin.log.Logger;

public class PluginBroadcastReceiver extends BroadcastReceiver {
    private static final String tag = PluginBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // -2 is logged when the extra is absent.
        int lifeCircle = intent.getIntExtra("pluginLifeCircle",-2);
        Logger.logInfo(tag,"receive plugin life circle broadcast："+lifeCircle);
    }
}
