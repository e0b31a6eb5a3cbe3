/*
 * Handles the upgrade dialog's "update now" button by closing the dialog and downloading the host
 * APK from the URL the prompt was created with.
 */
package com.torrono.tv.lib.plugin.biz;

import android.app.Dialog;
import android.view.View;

import com.torrono.tv.lib.plugin.biz.dialog.ButtonClickListener;

class UpgradeNowListener implements ButtonClickListener {
    final UpgradePromptTask promptTask;

    UpgradeNowListener(UpgradePromptTask promptTask) {
        this.promptTask = promptTask;
    }

    @Override
    public void onClick(Dialog dialog, View v) {
        dialog.dismiss();

        promptTask.launchThread.downloadHostApk(promptTask.apkUrl);
    }
}
