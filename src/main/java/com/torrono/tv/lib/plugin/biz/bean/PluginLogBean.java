package com.torrono.tv.lib.plugin.biz.bean;

/**
 * Answer of the log requests: the id that later logs of the same launch carry.
 */
public class PluginLogBean {
    private String id;

    public String getId() {
        return id;
    }
}
