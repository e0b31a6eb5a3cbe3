package com.torrono.tv.lib.plugin.loader;

import dalvik.system.DexClassLoader;

/**
 * Loads a plugin's classes from its APK, with its native libraries.
 */
public class PluginClassLoader extends DexClassLoader {

    public PluginClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
