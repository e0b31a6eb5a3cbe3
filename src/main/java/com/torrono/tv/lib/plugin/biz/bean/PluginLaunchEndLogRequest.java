/*
 * Log request for the end of a plugin launch: an id, the time the plugin's first activity started,
 * and jsonData.
 */
package com.torrono.tv.lib.plugin.biz.bean;

public class PluginLaunchEndLogRequest extends PluginLogRequest {
    private String id;
    private String startPluginFirstActivityTime;
    private String jsonData;

    public void setId(String id) {
        this.id = id;
    }

    public void setStartPluginFirstActivityTime(String startPluginFirstActivityTime) {
        this.startPluginFirstActivityTime = startPluginFirstActivityTime;
    }

    /**
     * jsonData is a String, so any object, such as an ExceptionBean, has to be turned into JSON
     * text before it is passed here.
     */
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
