/*
 * Broadcast receiver that, for the enter-game action, keeps the intent's saveData string on this
 * receiver instance so it can be read back through getSaveData.
 */
package com.torrono.nldmx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class EnterGameReceiver extends BroadcastReceiver {

    private static final String TAG = EnterGameReceiver.class.getSimpleName();
    private String saveData = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(TextUtils.equals("com.torrono.ott.ENTER_GAME_ACTION", intent.getAction())){
            String saveData = intent.getStringExtra("saveData");
            Log.e(TAG, "saveData = " + saveData);
            // A missing extra leaves any value stored earlier in place instead of clearing it.
            if(saveData != null){
                setSaveData(saveData);
            }
        }
    }

    public String getSaveData() {
        return saveData;
    }

    public void setSaveData(String saveData) {
        this.saveData = saveData;
    }
}
