/*
 * Builds a plain dialog in code with no layout resource. A white vertical LinearLayout holds the
 * optional title, the optional message and a row of buttons. Each text or button is added only
 * when its text is set, so unset parts leave no empty view. Clicks go to the caller's
 * ButtonClickListener, which gets the dialog so that it can dismiss it.
 */
package com.torrono.tv.lib.plugin.biz.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title, message and up to two buttons, built in code.
 */
public class UpgradeDialog {

    public static class UpgradeDialogBuilder {
        private final Context context;
        private String title;
        private String message;
        /**
         * Defaults to true, so back and outside touches close the dialog unless
         * setCancelable(false) is called.
         */
        private boolean cancelable = true;
        /**
         * Defaults to 0, which lays out the buttons the same way as 1.
         */
        private int style;
        private String positiveText;
        private ButtonClickListener positiveListener;
        private String negativeText;
        private ButtonClickListener negativeListener;

        public UpgradeDialogBuilder(Context context) {
            this.context = context;
        }

        public UpgradeDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public UpgradeDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public UpgradeDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * 1: buttons stacked, 2: buttons side by side.
         */
        public UpgradeDialogBuilder setStyle(int style) {
            this.style = style;
            return this;
        }

        public UpgradeDialogBuilder setPositiveButton(String text, ButtonClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public UpgradeDialogBuilder setNegativeButton(String text, ButtonClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * Each call builds a new Dialog and view tree from the current settings, so one builder
         * can create several dialogs that share the same listeners.
         */
        public Dialog create() {
            final Dialog dialog = new Dialog(context);
            dialog.setCancelable(cancelable);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            // setPadding takes pixels, so the margin does not scale with screen density.
            root.setPadding(40, 30, 40, 30);
            // The title is added before the message, so it sits above it; a null title adds no
            // view at all.
            addText(root, title, 28);
            addText(root, message, 22);
            LinearLayout buttons = new LinearLayout(context);
            // Only style 2 gives a horizontal row; 0, 1 and any other value stack the buttons
            // vertically.
            buttons.setOrientation(style == 2 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            buttons.setGravity(Gravity.CENTER);
            // The positive button is added first, so it comes above the negative button when
            // stacked and to its left when in a row.
            addButton(buttons, dialog, positiveText, positiveListener);
            addButton(buttons, dialog, negativeText, negativeListener);
            root.addView(buttons);
            dialog.setContentView(root);
            return dialog;
        }

        private void addText(LinearLayout root, String text, int size) {
            if (text == null) return;
            TextView view = new TextView(context);
            view.setText(text);
            // The int is widened to the float setTextSize, which reads the value as scaled pixels,
            // so 28 and 22 follow the user's font scale.
            view.setTextSize(size);
            view.setTextColor(Color.BLACK);
            root.addView(view);
        }

        private void addButton(LinearLayout buttons, final Dialog dialog, String text, final ButtonClickListener listener) {
            // A button without text is skipped, while a button with text but a null listener is
            // still shown and does nothing when clicked.
            if (text == null) return;
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is not dismissed here, so a listener that wants the dialog to
                    // close has to call dismiss itself.
                    if (listener != null) listener.onClick(dialog, v);
                }
            });
            buttons.addView(button);
        }
    }
}
