package com.torrono.tv.lib.plugin.provider;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stands in front of the settings provider: a caller package that names another package becomes
 * the host's, then the call goes to the real provider.
 */
public class PackageRewriteHandler implements InvocationHandler {

    private final Context context;
    private final Object provider;

    private PackageRewriteHandler(Context context, Object provider) {
        this.context = context;
        this.provider = provider;
    }

    public static PackageRewriteHandler create(Context context, Object provider) {
        return new PackageRewriteHandler(context, provider);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (args != null && args.length > 0 && args[0] instanceof String && !context.getPackageName().equals(args[0])) {
            args[0] = context.getPackageName();
        }
        try {
            return method.invoke(provider, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
