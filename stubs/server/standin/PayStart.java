package standin;

import android.app.Activity;

class PayStart {
    static Activity start() {
        throw new UnsupportedOperationException("pay screen not yet built");
    }
}
