/*
 * Wraps an UpgradeDialogBuilder preset with a fixed message and exposes only cancelability and one
 * positive button with fixed text. create returns the dialog that the wrapped builder makes, so
 * layout and click handling are UpgradeDialog's.
 */
package com.torrono.tv.lib.plugin.biz.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Tells that there is no network; its one button is handed to the caller's listener.
 */
public class NetworkBrokeDialog {

    public static class NetworkBrokeDialogBuilder {
        private final UpgradeDialog.UpgradeDialogBuilder builder;

        public NetworkBrokeDialogBuilder(Context context) {
            // The message is set at once, so every dialog this builder creates shows it.
            builder = new UpgradeDialog.UpgradeDialogBuilder(context);
            builder.setMessage("网络连接失败，请检查网络设置");
        }

        public NetworkBrokeDialogBuilder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public NetworkBrokeDialogBuilder setButtonClickListener(ButtonClickListener listener) {
            // The wrapped builder keeps a single positive button, so a second call replaces the
            // first listener.
            builder.setPositiveButton("退出", listener);
            return this;
        }

        public Dialog create() {
            return builder.create();
        }
    }
}
