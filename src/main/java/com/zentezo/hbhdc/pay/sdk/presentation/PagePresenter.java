/*
 * Contract for a page that an Activity shows and consults before closing on back.
 */
package com.zentezo.hbhdc.pay.sdk.presentation;

public interface PagePresenter {
    void show();

    boolean canGoBack();
}
