/*
 * Log request for the start of a plugin download, adding only the download time to the shared
 * fields.
 */
package com.torrono.tv.lib.plugin.biz.bean;

public class PluginDownloadStartLogRequest extends PluginLogRequest {
    private String downloadPluginTime;

    public void setDownloadPluginTime(String downloadPluginTime) {
        this.downloadPluginTime = downloadPluginTime;
    }
}
