package com.torrono.tv.lib.plugin.stub;

import android.app.Activity;

/**
 * Puppet activities of process :P00, one per launch mode, that plugin activities run in.
 */
public class StubActivity {
    public static class P00 {
        public static class StartUp extends Activity {
        }

        public static class Standard extends Activity {
        }

        public static class SingleTop extends Activity {
        }

        public static class SingleTask extends Activity {
        }

        public static class SingleInstance extends Activity {
        }
    }
}
