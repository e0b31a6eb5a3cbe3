/*
 * Holder filled only through setters; it has no getters, so outside this class its values are
 * visible only through toString or by reading the fields directly, for example by reflection. The
 * version is sent twice, as the display string apkVersion and the numeric apkVersionCode.
 */
package com.torrono.tv.lib.plugin.biz.bean;

/**
 * Body of gsg/app/check-apk-upgrade: the installed version of the host ("base") or the plugin.
 */
public class ApkUpgradeRequest {
    private String appCode;
    private String apkVersion;
    /**
     * The only numeric field: if setApkVersionCode is never called it stays 0, while the string
     * fields stay null.
     */
    private int apkVersionCode;
    private String updateType;
    private String channelCode;
    private String productCode;
    private String mac;

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setApkVersion(String apkVersion) {
        this.apkVersion = apkVersion;
    }

    public void setApkVersionCode(int apkVersionCode) {
        this.apkVersionCode = apkVersionCode;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public String toString() {
        // Prints all seven fields, including mac; a field that was never set appears as the text
        // null.
        return "ApkUpgradeRequest{appCode=" + appCode + ", apkVersion=" + apkVersion + ", apkVersionCode=" + apkVersionCode
                + ", updateType=" + updateType + ", channelCode=" + channelCode + ", productCode=" + productCode + ", mac=" + mac + "}";
    }
}
