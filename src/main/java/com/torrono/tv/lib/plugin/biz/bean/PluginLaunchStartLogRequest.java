/*
 * Log request for the start of a plugin launch, adding an id and the launch time to the shared
 * fields.
 */
package com.torrono.tv.lib.plugin.biz.bean;

public class PluginLaunchStartLogRequest extends PluginLogRequest {
    private String id;
    private String launchPluginTime;

    public void setId(String id) {
        this.id = id;
    }

    public void setLaunchPluginTime(String launchPluginTime) {
        this.launchPluginTime = launchPluginTime;
    }
}
