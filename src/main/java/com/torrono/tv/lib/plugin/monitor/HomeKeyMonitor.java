/*
 * Process-wide singleton that turns the system's close-dialogs broadcast into a home-key callback.
 * register and unregister add and remove the receiver on the application context, and setListener
 * sets whoever is told. Only a broadcast whose reason extra is "homekey" reaches the listener.
 */
package com.torrono.tv.lib.plugin.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the home key is pressed: the system closes its dialogs with the reason
 * "homekey".
 */
public class HomeKeyMonitor {

    public interface HomePressListener {
        void onHomePressed();
    }

    /**
     * Made on the first getInstance call; the context given to later calls is ignored.
     */
    private static HomeKeyMonitor instance;
    private final Context context;
    /**
     * One listener at a time; setListener replaces the earlier one, and null silences the callback
     * without unregistering.
     */
    private HomePressListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The string comparison starts from the literal, so a missing reason extra gives false
            // instead of a NullPointerException.
            if ("homekey".equals(intent.getStringExtra("reason")) && listener != null) {
                listener.onHomePressed();
            }
        }
    };

    private HomeKeyMonitor(Context context) {
        // The application context outlives any activity, so the singleton does not hold an
        // activity that called it.
        this.context = context.getApplicationContext();
    }

    public static synchronized HomeKeyMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new HomeKeyMonitor(context);
        }
        return instance;
    }

    public void setListener(HomePressListener listener) {
        this.listener = listener;
    }

    public void register() {
        // The receiver stays registered until unregister is called, so register and unregister
        // should come in pairs.
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void unregister() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so unregister must follow a matching register.
        context.unregisterReceiver(receiver);
    }
}
