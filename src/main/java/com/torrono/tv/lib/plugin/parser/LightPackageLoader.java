package com.torrono.tv.lib.plugin.parser;

import android.content.Context;

public class LightPackageLoader extends BasePackageLoader {

    public LightPackageLoader(Context context) {
        super(context);
    }

    public static LightPackageLoader create(Context context) {
        return new LightPackageLoader(context);
    }
}
