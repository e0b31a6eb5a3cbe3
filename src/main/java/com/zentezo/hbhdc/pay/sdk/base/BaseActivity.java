/*
 * FragmentActivity whose getActivity returns itself, which satisfies ActivityHost for subclasses.
 */
package com.zentezo.hbhdc.pay.sdk.base;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
    public FragmentActivity getActivity() {
        return this;
    }
}
