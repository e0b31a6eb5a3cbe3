/*
 * Gives presenters the FragmentActivity they draw into.
 */
package com.zentezo.hbhdc.pay.sdk;

import androidx.fragment.app.FragmentActivity;

public interface ActivityHost {
    FragmentActivity getActivity();
}
