/*
 * Activity whose whole page comes from an AuthPresenter, which onCreate creates and shows right
 * after super.onCreate.
 */
package com.zentezo.hbhdc.pay.sdk;

import android.os.Bundle;

import com.zentezo.hbhdc.pay.sdk.base.BaseActivity;
import com.zentezo.hbhdc.pay.sdk.presentation.PagePresenter;
import com.zentezo.hbhdc.pay.sdk.presentation.impl.AuthPresenter;

public class AuthActivity extends BaseActivity implements ActivityHost {
    private PagePresenter presenter;

    @Override
    public void onBackPressed() {
        // Back closes the Activity only when no presenter exists yet or canGoBack agrees;
        // otherwise the press is consumed.
        if (presenter == null || presenter.canGoBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new AuthPresenter(this);
        presenter.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
