/*
 * Builds the auth screen as one full-screen FrameLayout, with a background image from assets, and
 * makes it the Activity's content view. A PayFragment is then added into that container. The
 * container must be the content view and carry id 2001 before the transaction runs, because the
 * fragment is attached by that id. Back presses are answered by the fragment once it exists.
 */
package com.zentezo.hbhdc.pay.sdk.presentation.impl;

import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import com.zentezo.hbhdc.pay.sdk.ActivityHost;
import com.zentezo.hbhdc.pay.sdk.host.FragmentHost;
import com.zentezo.hbhdc.pay.sdk.host.fragment.PayFragment;
import com.zentezo.hbhdc.pay.sdk.log.Logger2;
import com.zentezo.hbhdc.pay.sdk.presentation.PagePresenter;

import java.io.IOException;
import java.io.InputStream;

public class AuthPresenter implements PagePresenter {
    private ActivityHost activityHost;
    private FragmentHost fragment;

    public AuthPresenter(ActivityHost activity) {
        activityHost = activity;
    }

    @Override
    public void show() {
        FrameLayout frameLayout = new FrameLayout(activityHost.getActivity());
        // This id must match the one passed to transaction.add below, or the fragment has no
        // container to attach to.
        frameLayout.setId(2001);

        try {
            // If the asset is missing or unreadable, the error is only logged: the layout has no
            // background, but the page is still shown.
            InputStream inputStream = activityHost.getActivity().getResources().getAssets().open("bg.jpg");
            Drawable drawable = Drawable.createFromStream(inputStream, null);
            frameLayout.setBackgroundDrawable(drawable);
        } catch (IOException e) {
            Logger2.errorWithCause("info", "Load image from assets error !", e);
        }

        activityHost.getActivity().setContentView(frameLayout,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        FragmentTransaction transaction = activityHost.getActivity().getSupportFragmentManager().beginTransaction();
        PayFragment payFragment = new PayFragment();
        fragment = payFragment;
        transaction.add(2001, payFragment);
        // commit() schedules the add rather than running it at once, so the fragment attaches
        // after show returns.
        transaction.commit();
    }

    @Override
    public boolean canGoBack() {
        // Before show runs, fragment is null and back is always allowed; after that, the
        // fragment's handleBack decides.
        return fragment == null || fragment.handleBack();
    }
}
