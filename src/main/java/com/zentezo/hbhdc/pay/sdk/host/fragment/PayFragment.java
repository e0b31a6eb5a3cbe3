/*
 * Fragment that hands its payment screen to a PaymentPresenter and serves as that presenter's
 * FragmentHost. The presenter is made in onCreate, builds the view in onCreateView, starts the
 * payment once the view exists, and sends the result in onDestroy.
 */
package com.zentezo.hbhdc.pay.sdk.host.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zentezo.hbhdc.pay.sdk.host.FragmentHost;
import com.zentezo.hbhdc.pay.sdk.log.Logger2;
import com.zentezo.hbhdc.pay.sdk.presentation.PaymentView;
import com.zentezo.hbhdc.pay.sdk.presentation.impl.PaymentPresenter;

public class PayFragment extends Fragment implements FragmentHost {

    private PaymentView presenter;

    @Override
    public boolean handleBack() {
        // Back counts as handled when there is no presenter or when the presenter consumes it.
        return presenter == null || presenter.handleBackPress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.log("info", "onCreate");

        // Created before onCreateView and onViewCreated, which use it without a null check.
        presenter = new PaymentPresenter(this);
    }

    @Override
    public void showToast(final String toast) {
        // The toast is posted to the activity's UI thread, so callers may be on any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.log("info", "onCreateView");

        return presenter.createView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.log("info", "onDestroy");

        if (presenter != null) {
            presenter.sendResult();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger2.log("info", "onViewCreated");

        presenter.startPayment();
    }
}
