/*
 * Treats dismissing the host upgrade dialog with back or outside touch like declining: it closes
 * the dialog and continues with the plugin check.
 */
package com.torrono.tv.lib.plugin.biz;

import android.content.DialogInterface;

class UpgradeCancelListener implements DialogInterface.OnCancelListener {
    final UpgradePromptTask promptTask;

    UpgradeCancelListener(UpgradePromptTask promptTask) {
        this.promptTask = promptTask;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        promptTask.launchThread.checkPluginUpgrade();
    }
}
