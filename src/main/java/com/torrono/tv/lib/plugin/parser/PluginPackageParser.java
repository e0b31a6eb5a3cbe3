package com.torrono.tv.lib.plugin.parser;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Parses a plugin APK into the registry with the loader that matches this device's hidden
 * PackageParser.
 */
public class PluginPackageParser {

    private final PackageLoader loader;

    private PluginPackageParser(PackageLoader loader) {
        this.loader = loader;
    }

    public static PluginPackageParser create(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return new PluginPackageParser(FullPackageLoader.create(context));
        } else if (sdk < Build.VERSION_CODES.LOLLIPOP) {
            return new PluginPackageParser(LightPackageLoader.create(context));
        } else if (sdk < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new PluginPackageParser(LegacyPackageLoader.create(context));
        }
        return new PluginPackageParser(MarshmallowPackageLoader.create(context));
    }

    public void loadPlugin(File apk, int flags) {
        loader.load(apk, flags);
    }
}
