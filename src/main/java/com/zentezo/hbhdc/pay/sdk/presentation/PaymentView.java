/*
 * Contract for the payment screen: build its view, start paying, handle back and report the
 * outcome.
 */
package com.zentezo.hbhdc.pay.sdk.presentation;

import android.view.View;

public interface PaymentView {
    View createView();
    void startPayment();
    boolean handleBackPress();
    void sendResult();
}
