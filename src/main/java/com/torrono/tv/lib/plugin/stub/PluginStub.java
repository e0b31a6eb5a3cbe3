package com.torrono.tv.lib.plugin.stub;

import android.os.Binder;

/**
 * The token under which a plugin service is created in a stub service.
 */
public class PluginStub extends Binder {
}
