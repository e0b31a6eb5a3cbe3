package com.torrono.tv.lib.plugin.biz.bean;

/**
 * What happened, with the captured log, sent as a launch-end log's jsonData.
 */
public class ExceptionBean {
    private String event;
    private String log;

    public ExceptionBean(String event, String log) {
        this.event = event;
        this.log = log;
    }
}
