/*
 * Forwards each broadcast it receives to the listener on the main thread, by posting to a Handler
 * on the context's main looper. It stays registered after each delivery, unlike OneShotReceiver.
 */
package com.zentezo.hbhdc.pay.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zentezo.hbhdc.pay.sdk.log.Logger2;

public class InfoReceiver extends BaseReceiver {

    private ReceiveListener listener;

    public InfoReceiver(ReceiveListener listener) {
        this.listener = listener;
    }

    @Override
	public void onReceive(final Context context, final Intent intent) {
		Logger2.log("InfoReceiver", "Receive: " + this);

		// A null intent or null listener drops the broadcast without a call.
		if (intent != null && listener != null) {
			new Handler(context.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.handleReceive(context, intent);
				}
			});
		}
    }
}
