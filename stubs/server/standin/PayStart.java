package standin;

import android.app.Activity;
import android.content.Intent;

import com.zentezo.hbhdc.pay.sdk.AuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import app.strings.StringTable;

/**
 * Starts AuthActivity with a pay intent, as a plugin starts it.
 */
class PayStart {
    static Activity start() {
        HashMap<String, String> params = new HashMap<>();
        params.put("productId", "vip-month");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .putExtra(StringTable.buildPath(), StandInServer.ROOT + "pay")
                .putExtra(StringTable.buildQuery(), params)
                .putExtra(StringTable.buildHost(), "order-" + System.currentTimeMillis())
                .putExtra(StringTable.buildHeaderName(), new Intent("plugin.PAY_RESULT"));
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }
}
