package com.torrono.tv.lib.plugin.stub;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by running plugin activities so that their process is kept; one subclass per puppet
 * process.
 */
public class KeepAliveService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    public static class P00 extends KeepAliveService {
    }
}
