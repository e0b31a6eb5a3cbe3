package com.torrono.tv.lib.plugin.biz.bean;

/**
 * Upgrade answer: for a plugin, description carries the plugin's package name.
 */
public class Data {
    private String updateStrategy;
    private String apkVersion;
    private String description;
    private String apkUrl;

    public String getUpdateStrategy() {
        return updateStrategy;
    }

    public String getApkVersion() {
        return apkVersion;
    }

    public String getDescription() {
        return description;
    }

    public String getApkUrl() {
        return apkUrl;
    }
}
