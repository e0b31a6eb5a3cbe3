package com.zentezo.hbhdc.pay.sdk.receiver;

import android.content.Context;
import android.content.Intent;

public interface ReceiveListener {

    /**
     * InfoReceiver and OneShotReceiver call this on the main thread with the broadcast's context and intent.
     */
    void handleReceive(Context context, Intent intent);
}
