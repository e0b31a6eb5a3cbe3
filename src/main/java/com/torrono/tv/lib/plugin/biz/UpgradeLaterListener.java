/*
 * Handles the upgrade dialog's "later" button by closing the dialog and moving on to the plugin
 * upgrade check, so the host stays at its current version.
 */
package com.torrono.tv.lib.plugin.biz;

import android.app.Dialog;
import android.view.View;

import com.torrono.tv.lib.plugin.biz.dialog.ButtonClickListener;

class UpgradeLaterListener implements ButtonClickListener {
    final UpgradePromptTask promptTask;

    UpgradeLaterListener(UpgradePromptTask promptTask) {
        this.promptTask = promptTask;
    }

    @Override
    public void onClick(Dialog dialog, View v) {
        dialog.dismiss();

        promptTask.launchThread.checkPluginUpgrade();
    }
}
