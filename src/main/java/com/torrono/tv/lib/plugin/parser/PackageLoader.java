package com.torrono.tv.lib.plugin.parser;

import android.content.Context;

import com.torrono.tv.lib.plugin.reflect.UserIdUtils;

import java.io.File;

/**
 * Base class that parses a plugin apk reflectively with the hidden PackageParser and
 * records the package info and its components in the plugin registry.
 * Subclasses match the PackageParser API of the different Android versions.
 */
public abstract class PackageLoader {
    protected Context context;

    protected String packageName;

    protected int userId;

    protected Class<?> packageParserClass;
    protected Object parserInstance;

    protected Class<?> packageClass;
    protected Object parsedPackage;

    protected Class<?> activityClass;
    protected Class<?> serviceClass;
    protected Class<?> providerClass;
    protected Class<?> permissionClass;

    protected Class<?> packageUserStateClass;
    protected Object packageUserState;

    public void load(File source, int flags) {
        /**
         * the calling user id, passed on to the generate*Info calls.
         */
        this.userId = UserIdUtils.getCallingUserId();
        /**
         * parse the APK into low level Data Object reflectively.
         */
        parseApk(source, flags);
        /**
         * collect package level data into the plugin registry
         */
        collectPackageInfo();
        /**
         * collect activities data into the plugin registry
         */
        collectActivities();
        /**
         * collect services data into the plugin registry
         */
        collectServices();
        /**
         * collect receivers data into the plugin registry
         */
        collectReceivers();
        /**
         * collect providers data into the plugin registry
         */
        collectProviders();
        /**
         * collect permission data into the plugin registry
         */
        collectPermissions();
    }

    /**
     * parse the APK into low level Data Object reflectively.
     */
    protected abstract void parseApk(File source, int flags);

    /**
     * collect activities data into the plugin registry
     */
    protected abstract void collectActivities();

    /**
     * collect package level data into the plugin registry
     */
    protected abstract void collectPackageInfo();

    /**
     * collect permission data into the plugin registry
     */
    protected abstract void collectPermissions();

    /**
     * collect providers data into the plugin registry
     */
    protected abstract void collectProviders();

    /**
     * collect receivers data into the plugin registry
     */
    protected abstract void collectReceivers();

    /**
     * collect services data into the plugin registry
     */
    protected abstract void collectServices();

}
