/*
 * A Resources subclass that loads the drawable for one resource id from an image file on disk.
 * Every other id, or a file that is missing or cannot be decoded, goes to the normal packaged
 * resources. Both getDrawable overloads apply the same rule, so callers get the file whichever
 * overload they use.
 */
package com.torrono.tv.lib.plugin.biz;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

public class SplashResources extends Resources {

    /**
     * The id to intercept. It stays 0 until setSplashId is called.
     */
    private int splashId;
    private String splashPath;

    public SplashResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }

    public void setSplashId(int splashId) {
        this.splashId = splashId;
    }

    public void setSplashPath(String splashPath) {
        this.splashPath = splashPath;
    }

    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        // The file is decoded again on every call, with no caching. When createFromPath returns
        // null, the lookup falls through to super.
        if (id == splashId && !TextUtils.isEmpty(splashPath)) {
            Drawable splash = Drawable.createFromPath(splashPath);
            if (splash != null) {
                return splash;
            }
        }
        return super.getDrawable(id, theme);
    }

    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        // Same rule as the themed overload, without a theme.
        if (id == splashId && !TextUtils.isEmpty(splashPath)) {
            Drawable splash = Drawable.createFromPath(splashPath);
            if (splash != null) {
                return splash;
            }
        }
        return super.getDrawable(id);
    }
}
