/*
 * Dialog whose back key does nothing when built with backBlocked true; otherwise back behaves as
 * in a plain Dialog.
 */
package com.zentezo.hbhdc.pay.sdk.ui.dialog;

import android.app.Dialog;
import android.content.Context;

public class BackBlockingDialog extends Dialog {

	/**
	 * Fixed at construction; there is no setter to change it later.
	 */
	private boolean backBlocked;

	@Override
	public void onBackPressed() {
		if (!backBlocked) {
			super.onBackPressed();
		}
	}

	protected BackBlockingDialog(Context context, boolean backBlocked) {
		super(context);
		this.backBlocked = backBlocked;
	}
}
