/*
 * Startup request that carries only the app code, fixed at construction.
 */
package com.torrono.tv.lib.plugin.biz.bean;

public class StartupRequest {
    private String appCode;

    public StartupRequest(String appCode) {
        this.appCode = appCode;
    }
}
