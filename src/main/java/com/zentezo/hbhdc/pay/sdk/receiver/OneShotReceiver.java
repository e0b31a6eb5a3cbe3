/*
 * Delivers the first broadcast with a non-null intent to the listener on the main thread, then
 * unregisters itself from the receiving context. If the intent or listener is null, nothing is
 * delivered and it stays registered.
 */
package com.zentezo.hbhdc.pay.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zentezo.hbhdc.pay.sdk.log.Logger2;

public class OneShotReceiver extends BaseReceiver {

    private ReceiveListener listener;

    public OneShotReceiver(ReceiveListener listener) {
        this.listener = listener;
    }

    @Override	
    public void onReceive(final Context context, final Intent intent) {
        Logger2.log("info", "Receive: " + this);

        if (intent != null && listener != null) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.handleReceive(context, intent);
				}
            });

			// Unregistering runs right away, before the posted handleReceive runs; the listener
			// still gets that intent afterwards.
			context.unregisterReceiver(this);
			Logger2.log("info", "Unregister: " + this);
        }
    }
}
