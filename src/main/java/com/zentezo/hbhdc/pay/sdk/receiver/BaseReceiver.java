/*
 * Abstract receiver base whose onReceive does nothing; subclasses override it.
 */
package com.zentezo.hbhdc.pay.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
