/*
 * Keeps one process-wide activity so that another component can finish it later. setActivity
 * stores it in a one-slot array that is created on first use. finishActivity finishes that
 * activity unless it is already finishing, then clears the slot.
 */
package com.torrono.tv.lib.plugin;

import android.app.Activity;

public class ActivityHolder {

    private Activity[] activities;
    private static ActivityHolder instance;

    private ActivityHolder() {
        this.activities = null;
    }

    public static ActivityHolder getInstance() {
        if (instance == null) {
            synchronized (ActivityHolder.class) {
                if (instance == null)
                    instance = new ActivityHolder();
            }
        }
        return instance;
    }

    public void finishActivity() {
        if (activities != null && activities[0] != null) {
            if (!activities[0].isFinishing()) {
                activities[0].finish();
            }
            // Clearing the slot makes any later finishActivity call do nothing until setActivity
            // is called again.
            activities[0] = null;
        }
    }

    public void setActivity(Activity activity) {
        if (activities == null) {
            activities = new Activity[1];
        }
        activities[0] = activity;
    }

}
