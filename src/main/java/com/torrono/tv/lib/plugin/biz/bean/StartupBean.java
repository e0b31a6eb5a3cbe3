/*
 * Startup answer that holds only an image URL and exposes it through a getter.
 */
package com.torrono.tv.lib.plugin.biz.bean;

public class StartupBean {
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }
}
