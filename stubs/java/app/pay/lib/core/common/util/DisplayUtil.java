/*
 * STAND-IN for the pay library's display helper (no served package).
 */
package app.pay.lib.core.common.util;

import android.content.Context;

public class DisplayUtil {

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
