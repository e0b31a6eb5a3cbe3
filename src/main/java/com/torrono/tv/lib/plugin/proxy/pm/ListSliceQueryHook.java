package com.torrono.tv.lib.plugin.proxy.pm;

import android.content.Context;
import android.content.pm.ParceledListSlice;
import android.os.Parcelable;

import java.util.List;

/**
 * From API 24 the package manager returns lists as ParceledListSlice.
 */
public class ListSliceQueryHook extends LegacyQueryHook {

    private ListSliceQueryHook(Context context) {
        super(context);
    }

    public static ListSliceQueryHook createQueryHook(Context context) {
        return new ListSliceQueryHook(context);
    }

    @Override
    protected Object wrapList(List<? extends Parcelable> list) {
        return new ParceledListSlice<>(list);
    }
}
