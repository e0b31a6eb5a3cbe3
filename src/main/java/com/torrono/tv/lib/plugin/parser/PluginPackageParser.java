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
        if (sdk < 17) {
            return new PluginPackageParser(FullPackageLoader.create4(context));
        } else if (sdk < 21) {
            return new PluginPackageParser(LightPackageLoader.create5(context));
        } else if (sdk < 22) {
            return new PluginPackageParser(LegacyPackageLoader.create6(context));
        }
        return new PluginPackageParser(MarshmallowPackageLoader.create7(context));
    }

    public void loadPlugin(File apk, int flags) {
        loader.load(apk, flags);
    }
}
