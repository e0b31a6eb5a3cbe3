/*
 * Log request for the start of a plugin install, adding an id and the install time to the shared
 * fields.
 */
package com.torrono.tv.lib.plugin.biz.bean;

public class PluginInstallStartLogRequest extends PluginLogRequest {
    private String id;
    private String installPluginTime;

    public void setId(String id) {
        this.id = id;
    }

    public void setInstallPluginTime(String installPluginTime) {
        this.installPluginTime = installPluginTime;
    }
}
