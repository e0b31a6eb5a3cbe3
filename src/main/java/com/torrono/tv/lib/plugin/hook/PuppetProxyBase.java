/*
 * Base of the hook handlers that talk to the plugin registry through its content provider. Each
 * query packs one Parcelable into a Bundle, sends it with ContentResolver.call to
 * PluginRegistry.PROVIDER_URI, and reads one Parcelable back from the answer. The check methods
 * ask whether an intent names a plugin component; the select methods ask which puppet component
 * will host it. context has to be set by the subclass before any query.
 */
package com.torrono.tv.lib.plugin.hook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;

import com.torrono.tv.lib.plugin.registry.PluginRegistry;

/**
 * Base of the system-service handlers: asks the registry provider which components belong to a
 * plugin and which puppet component runs them.
 */
public class PuppetProxyBase {

    protected static final String TAG = "PuppetProxy";
    protected Context context;

    /**
     * Each query is a separate provider call, so it may cross into another process.
     */
    private Bundle callRegistry(String method, String key, android.os.Parcelable value) {
        Bundle extras = new Bundle();
        extras.putParcelable(key, value);
        return context.getContentResolver().call(Uri.parse(PluginRegistry.PROVIDER_URI), method, null, extras);
    }

    private <T extends android.os.Parcelable> T answer(Bundle result, String key) {
        // Gives null when the provider returns no Bundle or the answer lacks the key, so callers
        // need one null check for both cases.
        return result != null && result.containsKey(key) ? result.<T>getParcelable(key) : null;
    }

    /**
     * The plugin activity that the intent names, or null when it names none.
     */
    protected ActivityInfo queryPluginActivity(Intent intent) {
        // A null intent gives null at once, with no provider call.
        return intent == null ? null : this.<ActivityInfo>answer(callRegistry("checkIfPluginActivity", "intent", intent), "activityInfo");
    }

    protected ComponentName getPuppetActivity(ActivityInfo info) {
        // The component name of the puppet activity chosen to host this plugin activity, or null
        // when the answer has no component.
        return answer(callRegistry("selectPuppetActivity", "activityInfo", info), "component");
    }

    protected ServiceInfo queryPluginService(Intent intent) {
        // A null intent gives null at once; otherwise the plugin service that the intent names, or
        // null when it names none.
        return intent == null ? null : this.<ServiceInfo>answer(callRegistry("checkIfPluginService", "intent", intent), "serviceInfo");
    }

    protected ComponentName getPuppetService(ServiceInfo info) {
        // The component name of the puppet service chosen to host this plugin service, or null
        // when the answer has no component.
        return answer(callRegistry("selectPuppetService", "serviceInfo", info), "component");
    }

    protected boolean isOtherPackage(String packageName) {
        // A null package name counts as the host's own package and gives false.
        return packageName != null && !context.getPackageName().equals(packageName);
    }
}
