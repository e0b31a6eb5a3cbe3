package com.zentezo.hbhdc.pay.sdk.host;

import androidx.fragment.app.FragmentActivity;

/**
 * What the payment presenter needs from the fragment that hosts it.
 */
public interface FragmentHost {

    boolean handleBack();

    void showToast(String toast);

    // Implemented by Fragment#getActivity() in fragments that implement this interface
    FragmentActivity getActivity();

    default FragmentActivity getHostActivity() {
        return getActivity();
    }
}
