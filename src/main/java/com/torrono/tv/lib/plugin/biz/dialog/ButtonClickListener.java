/*
 * Button callback that receives both the dialog and the clicked view, so the handler can dismiss
 * the dialog itself.
 */
package com.torrono.tv.lib.plugin.biz.dialog;

import android.app.Dialog;
import android.view.View;

public interface ButtonClickListener {

    void onClick(Dialog dialog, View v);

}
