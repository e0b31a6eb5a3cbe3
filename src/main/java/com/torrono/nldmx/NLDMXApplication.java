/*
 * Application class whose onCreate adds nothing to HostApplication's own startup.
 */
package com.torrono.nldmx;

import com.torrono.ott.base.common.HostApplication;

public class NLDMXApplication extends HostApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
