/*
 * WebView with JavaScript on, caching off and a transparent background. It registers a bridge
 * object whose methods forward page calls to a JsCallListener. sendKeyDown injects Android keys
 * into the page as synthetic DOM keydown events. PAYBACK_URL is the address whose loading callers
 * treat as a completed payment. The listener may be set after construction, because the bridge
 * reads it on each call.
 */
package com.zentezo.hbhdc.pay.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class JsWebView extends WebView {
    private static final String TAG = "PayWebView";
    public static final String PAYBACK_URL = "http://payback.example";

    private JsCallListener jsCallListener;

    public JsWebView(Context context) {
        super(context);
        // Both constructors apply the same settings, so the view behaves the same whether built in
        // code or from a layout.
        initSettings(context);
    }

    public JsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings(context);
    }

    public void setJsCallListener(JsCallListener jsCallListener) {
        this.jsCallListener = jsCallListener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings(Context context) {
        // Color 0 is fully transparent, which lets views behind this one show until the page
        // paints.
        setBackgroundColor(0);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        WebSettings webSettings = getSettings();

        // LOAD_NO_CACHE makes the WebView load pages from the network instead of its cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Page scripts reach the JsBridge methods through this global name.
        addJavascriptInterface(new JsBridge(), "AspireWindow");
    }

    public void sendKeyDown(int androidKeyCode) {
        // Builds a javascript: URL that dispatches a bubbling, cancelable keydown on
        // document.body, with keyCode set to the mapped string. KEYCODE_BACK gives the back name,
        // and any other key gives the string undefined.
        loadUrl("javascript:(function(){" +
                "var event = document.createEvent('Event');" +
                "event.initEvent('keydown', true, true);" +
                "event.keyCode = '" + mapKeyCode(androidKeyCode) + "';" +
                "document.body.dispatchEvent(event);})()");
    }

    private String mapKeyCode(int androidKey) {
        switch (androidKey) {
            case KeyEvent.KEYCODE_BACK:
                return "ASPIRE_BACK";
            default:
                return "undefined";
        }
    }

    public interface JsCallListener {
        void onToast(String msg);

        void onUserCancel();
    }

    public class JsBridge {
        @JavascriptInterface
        public void showToast(String msg) {
            if (jsCallListener != null) {
                jsCallListener.onToast(msg);
            } else {
                Log.e(TAG, "Listener is null on call showToast().");
            }
        }

        @JavascriptInterface
        public void userCancelOrder() {
            if (jsCallListener != null) {
                jsCallListener.onUserCancel();
            } else {
                Log.e(TAG, "Listener is null on call userCancelOrder().");
            }
        }
    }
}
