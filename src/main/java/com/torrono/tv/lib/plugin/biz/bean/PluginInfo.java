/*
 * Mutable holder with getters and setters for package name, version code and version name;
 * channelCode has a setter but no getter, so this class never reads it back.
 */
package com.torrono.tv.lib.plugin.biz.bean;

/**
 * The installed plugin, kept as JSON in the "pluginInfo" preference.
 */
public class PluginInfo {
    private String packageName;
    /**
     * Stays 0 until setVersionCode is called.
     */
    private int versionCode;
    private String versionName;
    private String channelCode;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }
}
