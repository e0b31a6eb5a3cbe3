/*
 * Sets the package name in the EditorInfo passed to startInputOrWindowGainedFocus to the host
 * package before forwarding the call to mBase; other calls on the proxied input method service are
 * only logged.
 */
package com.torrono.tv.lib.plugin.hook.systemservice;

import android.content.Context;
import android.view.inputmethod.EditorInfo;

import com.torrono.tv.lib.plugin.hook.PuppetProxyBase;
import com.torrono.tv.lib.plugin.log.Logger;

import java.lang.reflect.Method;

public class InputMethodServiceHook extends PuppetProxyBase {
    public InputMethodServiceHook(Context context) {
        super();
        this.context = context;
    }

    public static InputMethodServiceHook create(Context context) {
        return new InputMethodServiceHook(context);
    }

    public Object handle(Object proxy, Method method, Object[] args, Object mBase) throws Throwable {
        Logger.logInfo("IInputMethodService", "method handled:" + method.getName());
        // EditorInfo is read from index 6, so at least seven args are required. A null EditorInfo
        // is forwarded untouched, and a non-null one is changed in place.
        if ("startInputOrWindowGainedFocus".equals(method.getName())
                && args != null && args.length >= 7) {
            EditorInfo editorInfo = (EditorInfo) args[6];
            if (editorInfo != null) {
                editorInfo.packageName = context.getPackageName();
            }
        }

        return method.invoke(mBase, args);
    }
}
