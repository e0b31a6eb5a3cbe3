/*
 * Drives a single payment screen for a fragment host. The constructor reads the pay URL,
 * parameters, order id and start time from the host activity's launch intent. createView builds a
 * loading panel under a full-size JsWebView, and startPayment sends the request on a pool thread.
 * A successful response loads the returned URL in the web view; a failure replaces the loading
 * text with the error. The resultCode and resultMessage fields are shared by every callback, and
 * sendResult broadcasts whatever they hold. createView must run before startPayment, because the
 * response handlers use the views it creates.
 */
package com.zentezo.hbhdc.pay.sdk.presentation.impl;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.http.HttpClientFactory;
import app.http.ResultCallback;
import app.strings.StringTable;
import app.pay.lib.core.common.util.DisplayUtil;

import com.zentezo.hbhdc.pay.sdk.host.FragmentHost;
import com.zentezo.hbhdc.pay.sdk.log.Logger2;
import com.zentezo.hbhdc.pay.sdk.model.ToPayResponse;
import com.zentezo.hbhdc.pay.sdk.presentation.PaymentView;
import com.zentezo.hbhdc.pay.sdk.thread.ThreadPoolManager;
import com.zentezo.hbhdc.pay.webview.JsWebView;

import java.util.HashMap;

public class PaymentPresenter implements PaymentView {
    private float density = 1.0f;
    private FragmentHost host;
    private String payUrl;
    private HashMap<String, String> payParams;
    private String orderId;
    /**
     * 99 with the unknown-result message is what gets reported if no path sets a result first; the
     * code sets 0 for success and 1 for cancel or failure.
     */
    private int resultCode = 99;
    private String resultMessage = "未知结果";
    /**
     * Set only by onPageFinished; handleBackPress uses it to decide whether the web page receives
     * the back key.
     */
    private boolean pageFinished = false;
    /**
     * Launch time from the intent, 0 if the extra is absent; used only for elapsed-time logging.
     */
    private long startTime;

    private LinearLayout loadingLayout;
    private ProgressBar progressBar;
    private TextView loadingText;
    private JsWebView webView;

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageFinished = true;
            loadingLayout.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            Logger2.debug("PaymentPresenter", url);
            // Starting navigation to any URL with the payback prefix counts as success: the result
            // becomes 0 and the host activity is finished before that page loads.
            if (url.startsWith(JsWebView.PAYBACK_URL)) {
                resultCode = 0;
                resultMessage = "支付成功";
                host.getHostActivity().finish();
            }
            super.onPageStarted(view, url, bitmap);
        }
    };
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    };
    private JsWebView.JsCallListener jsListener = new JsWebView.JsCallListener() {
        @Override
        public void onToast(String msg) {
            host.showToast(msg);
        }

        @Override
        public void onUserCancel() {
            // Posted to the UI thread so the result fields are written and the activity finished
            // there.
            host.getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger2.debug("PaymentPresenter", "Cancel order when user click back key");
                    resultCode = 1;
                    resultMessage = "取消支付";
                    host.getHostActivity().finish();
                }
            });
        }
    };

    @SuppressWarnings("unchecked")
    public PaymentPresenter(FragmentHost host) {
        this.host = host;
        density = DisplayUtil.getDensity(host.getHostActivity());

        // The extra keys come from StringTable builders; a missing extra leaves payUrl, payParams
        // or orderId null and startTime 0.
        Intent intent = host.getHostActivity().getIntent();
        payUrl = intent.getStringExtra(StringTable.buildPath());
        // The cast only checks for HashMap, so an extra of another type throws ClassCastException
        // here.
        payParams = (HashMap<String, String>) intent.getSerializableExtra(StringTable.buildQuery());
        orderId = intent.getStringExtra(StringTable.buildHost());
        startTime = intent.getLongExtra("startTime", 0);
    }

    /**
     * Posted to the UI thread because its callers run inside the HTTP callback. It hides the
     * spinner and shows the message followed by the code in full-width parentheses, falling back
     * to the request-failed text when the message is null. It also records failure 1 with that
     * same text. For example, code 500 with a null message shows the fallback text followed by
     * （500）.
     */
    private void showError(final Object errorCode, final String errorMsg) {
        host.getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                String textErrMsg = (errorMsg != null ? errorMsg : "请求失败") + "（" + errorCode + "）";
                loadingText.setText(textErrMsg);

                resultCode = 1;
                resultMessage = textErrMsg;
            }
        });
    }

    /**
     * Posted to the UI thread because WebView methods must be called there, and this is reached
     * from the HTTP callback.
     */
    private void loadPayUrl(final String url) {
        host.getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    private View createLoadingView() {
        loadingLayout = new LinearLayout(host.getHostActivity());
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);

        // The spinner is 56 density units square; at density 3.0 that is 168 px, with any fraction
        // dropped by the int cast.
        float size = 56.0f * density;
        int s = (int) size;
        progressBar = new ProgressBar(host.getHostActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(s, s);
        progressBar.setLayoutParams(layoutParams);
        loadingLayout.addView(progressBar);

        loadingText = new TextView(host.getHostActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        loadingText.setLayoutParams(layoutParams);
        loadingText.setText("正在加载中");

        // The size is set in raw pixels, so it is scaled by density here; 26 at density 2.0 gives
        // 52 px.
        float textSize = 26.0f * density;
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        loadingText.setTextColor(0xFFFFFFFF);
        loadingLayout.addView(loadingText);

        return loadingLayout;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView() {
        // Kept in the field so loadPayUrl and handleBackPress can reach it; the three listeners
        // route page and JS events back to this presenter's result state.
        webView = new JsWebView(host.getHostActivity());
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.setJsCallListener(jsListener);
        return webView;
    }

    private void sendResultBroadcast() {
        // The reply intent travels as a parcelable extra of the launch intent; without it the
        // result cannot be delivered and is only logged.
        Intent responseIntent = host.getHostActivity().getIntent().getParcelableExtra(StringTable.buildHeaderName());
        if (responseIntent != null) {
            responseIntent.putExtra(StringTable.buildHeaderValue(), resultCode);
            responseIntent.putExtra(StringTable.buildKey(), resultMessage);
            host.getHostActivity().sendBroadcast(responseIntent);
        } else {
            Logger2.error("info", "Pay result notify error");
        }
    }

    @Override
    public View createView() {
        RelativeLayout hostLayout = new RelativeLayout(host.getHostActivity());
        hostLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The loading panel is child 0 and the web view child 1, so the web view draws above it;
        // onPageFinished later hides the panel.
        hostLayout.addView(createLoadingView(), 0, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        hostLayout.addView(createWebView(), 1, layoutParams);
        return hostLayout;
    }

    @Override
    public void startPayment() {
        Logger2.debug("PaymentPresenter", "TIME-start_to_pay: " + (System.currentTimeMillis() - startTime));

        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Logger2.debug("PaymentPresenter", "Request url: " + payUrl);
                // A fixed suffix from StringTable is appended to the pay URL; the params and order
                // id are passed separately to the request call.
                String url = payUrl + StringTable.buildScheme();
                HttpClientFactory.create().request(new ResultCallback() {
                    @Override
                    public void onResult(int resultCode, String data) {
                        Logger2.debug("PaymentPresenter", "TIME-end_to_pay: " +
                                (System.currentTimeMillis() - startTime));
                        if (resultCode == 0) {
                            ToPayResponse toPayResponse = new ToPayResponse(data);
                            if (toPayResponse.success) {
                                loadPayUrl(toPayResponse.data);
                            } else {
                                showError(toPayResponse.code, toPayResponse.message);
                            }
                        } else {
                            showError(resultCode, data);
                        }
                    }
                }, url, payParams, orderId);
            }
        });
    }

    @Override
    public boolean handleBackPress() {
        // Tells the host whether it must close the screen itself: false once the key has gone to
        // the loaded page, true while loading is unfinished.
        boolean fullyHandle;
        // If the page has loaded finished, send press back to page, else return true.
        if (pageFinished) {
            webView.sendKeyDown(KeyEvent.KEYCODE_BACK);
            fullyHandle = false;
        } else {
            Logger2.debug("PaymentPresenter", "Page is not finished, close the page by yourself");
            fullyHandle = true;
        }
        return fullyHandle;
    }

    @Override
    public void sendResult() {
        // Reports whatever result the fields hold at this moment, 99 if no path has set one.
        sendResultBroadcast();
    }
}
