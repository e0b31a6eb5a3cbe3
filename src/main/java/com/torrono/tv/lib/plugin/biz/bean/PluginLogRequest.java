/*
 * Abstract base of the log requests, with setters only; each subclass adds its event fields and
 * inherits these six.
 */
package com.torrono.tv.lib.plugin.biz.bean;

/**
 * Fields that the four plugin log requests share.
 */
public abstract class PluginLogRequest {
    private String appCode;
    private String channelCode;
    private String productCode;
    /**
     * Both version codes are Strings here, unlike the int apkVersionCode of ApkUpgradeRequest, so
     * callers must turn numbers into text before setting them.
     */
    private String baseVersionCode;
    private String pluginVersionCode;
    private String mac;

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setBaseVersionCode(String baseVersionCode) {
        this.baseVersionCode = baseVersionCode;
    }

    public void setPluginVersionCode(String pluginVersionCode) {
        this.pluginVersionCode = pluginVersionCode;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
