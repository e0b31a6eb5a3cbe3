package com.zentezo.hbhdc.pay.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torrono.tv.lib.plugin.biz.LaunchFlowTestSupport;
import com.zentezo.hbhdc.pay.sdk.receiver.InfoReceiver;
import com.zentezo.hbhdc.pay.sdk.receiver.OneShotReceiver;
import com.zentezo.hbhdc.pay.sdk.ui.dialog.BackBlockingDialog;
import com.zentezo.hbhdc.pay.webview.JsWebView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.strings.StringTable;
import standin.HostInstrumentation;
import standin.StandInServer;

/**
 * AuthActivity started as a plugin starts it, against the stand-in pay server.
 */
@RunWith(RobolectricTestRunner.class)
public class PayScreenTest {

    @After
    public void restoreHostInstrumentation() {
        HostInstrumentation.restore();
    }


    private static StandInServer server;
    private final List<Intent> results = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(Files.createTempDirectory("standin").toFile()).start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void listen() {
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("plugin.PAY_RESULT"));
    }

    static Intent payIntent(String orderId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("productId", "vip-month");
        return new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .putExtra(StringTable.buildPath(), StandInServer.ROOT + "pay")
                .putExtra(StringTable.buildQuery(), params)
                .putExtra(StringTable.buildHost(), orderId)
                .putExtra(StringTable.buildHeaderName(), new Intent("plugin.PAY_RESULT"));
    }

    private static JsWebView webView(View view) {
        if (view instanceof JsWebView) return (JsWebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                JsWebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView loadingText(View view) {
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = loadingText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void assertResult(int code, String message) throws Exception {
        LaunchFlowTestSupport.await(() -> results.size() == 1);
        assertEquals(code, results.get(0).getIntExtra(StringTable.buildHeaderValue(), -100));
        assertEquals(message, results.get(0).getStringExtra(StringTable.buildKey()));
    }

    private ActivityController<AuthActivity> openPage(String orderId) throws Exception {
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class, payIntent(orderId)).setup();
        View root = controller.get().findViewById(2001);
        assertNotNull(root.getBackground());
        assertEquals("正在加载中", loadingText(root).getText().toString());
        JsWebView web = webView(root);
        LaunchFlowTestSupport.await(() -> shadowOf(web).getLastLoadedUrl() != null);
        return controller;
    }

    @Test
    public void payPageOfTheOrderIsLoadedAndClosingWithoutResultIsUnknown() throws Exception {
        ActivityController<AuthActivity> controller = openPage("order-1");
        JsWebView web = webView(controller.get().findViewById(2001));
        assertEquals(StandInServer.ROOT + "pay/page?orderId=order-1", shadowOf(web).getLastLoadedUrl());
        assertTrue(server.requests.toString().contains("POST /pay/toPay orderId=order-1&productId=vip-month"));
        // back before the page finished closes the screen
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertResult(99, "未知结果");
    }

    @Test
    public void refusedOrderShowsTheErrorWithItsCode() throws Exception {
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class, payIntent("")).setup();
        TextView text = loadingText(controller.get().findViewById(2001));
        LaunchFlowTestSupport.await(() -> text.getText().toString().contains("E400"));
        assertEquals("订单号缺失（E400）", text.getText().toString());
        controller.pause().stop().destroy();
        assertResult(1, "订单号缺失（E400）");
    }

    @Test
    public void failedRequestShowsTheErrorWithItsCode() throws Exception {
        Intent intent = payIntent("order-2").putExtra(StringTable.buildPath(), StandInServer.ROOT + "nothing");
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class, intent).setup();
        TextView text = loadingText(controller.get().findViewById(2001));
        LaunchFlowTestSupport.await(() -> text.getText().toString().endsWith("（404）"));
        controller.pause().stop().destroy();
        assertResult(1, text.getText().toString());
    }

    @Test
    public void afterThePageFinishedBackGoesToThePageAndTheUserCancels() throws Exception {
        ActivityController<AuthActivity> controller = openPage("order-3");
        JsWebView web = webView(controller.get().findViewById(2001));
        ShadowWebView shadow = shadowOf(web);
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        assertTrue(shadow.getLastLoadedUrl().contains("event.keyCode = 'ASPIRE_BACK'"));

        ((JsWebView.JsBridge) shadow.getJavascriptInterface("AspireWindow")).userCancelOrder();
        LaunchFlowTestSupport.await(() -> controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertResult(1, "取消支付");
    }

    @Test
    public void movingToThePaybackAddressIsSuccess() throws Exception {
        ActivityController<AuthActivity> controller = openPage("order-4");
        JsWebView web = webView(controller.get().findViewById(2001));
        // a test acting as the paying page: the stand-in itself never reports a payment
        shadowOf(web).getWebViewClient().onPageStarted(web, JsWebView.PAYBACK_URL + "/?orderId=order-4", null);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertResult(0, "支付成功");
    }

    @Test
    public void receiversHandBroadcastsToTheirListenerAndTheDialogCanHoldBack() {
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> heard = new ArrayList<>();
        OneShotReceiver once = new OneShotReceiver((context, intent) -> heard.add(intent));
        app.registerReceiver(once, new IntentFilter("pay.INFO"));
        app.registerReceiver(new InfoReceiver((context, intent) -> heard.add(intent)), new IntentFilter("pay.INFO"));
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent("pay.INFO"));
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // the one-shot receiver hears the first only
        assertEquals(3, heard.size());

        BackBlockingDialog dialog = new BackBlockingDialog(app, true) { };
        dialog.show();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }
}
