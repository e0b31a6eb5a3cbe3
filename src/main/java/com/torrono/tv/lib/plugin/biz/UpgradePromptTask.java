/*
 * Builds and shows the optional host upgrade dialog. PluginLaunchThread posts it to the main
 * looper because the dialog must be created on the UI thread. The three possible exits come from
 * the listeners wired here. "Update now" starts the host download. "Later" and cancelling both
 * continue with the plugin upgrade check, so the launch flow resumes whichever way the dialog
 * closes.
 */
package com.torrono.tv.lib.plugin.biz;

import android.app.Dialog;

import com.torrono.tv.lib.plugin.biz.dialog.UpgradeDialog;

class UpgradePromptTask implements Runnable {

    final PluginLaunchThread launchThread;
    final String version;
    final String description;
    final String apkUrl;

    UpgradePromptTask(PluginLaunchThread launchThread, String version, String description, String apkUrl) {
        this.launchThread = launchThread;
        this.version = version;
        this.description = description;
        this.apkUrl = apkUrl;
    }

    @Override
    public void run() {
        UpgradeDialog.UpgradeDialogBuilder upgradeDialogBuilder = new UpgradeDialog.UpgradeDialogBuilder(launchThread.context);
        upgradeDialogBuilder.setTitle("有新版本可供更新：" + version);
        // Cancelable so the back key closes the dialog, which the cancel listener treats like
        // "later".
        upgradeDialogBuilder.setCancelable(true);
        upgradeDialogBuilder.setStyle(2);
        upgradeDialogBuilder.setMessage(description);
        upgradeDialogBuilder.setPositiveButton("立即更新", new UpgradeNowListener(this));

        upgradeDialogBuilder.setNegativeButton("下次再说", new UpgradeLaterListener(this));

        Dialog upgradeDialog = upgradeDialogBuilder.create();
        upgradeDialog.setOnCancelListener(new UpgradeCancelListener(this));
        upgradeDialog.show();
    }
}
