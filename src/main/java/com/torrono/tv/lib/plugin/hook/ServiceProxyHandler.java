package com.torrono.tv.lib.plugin.hook;

import android.content.Context;
import android.os.IBinder;

import com.torrono.tv.lib.plugin.reflect.ReflectUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Puts a proxy in front of a system service. The service's binder in ServiceManager's cache is
 * replaced by a binder proxy whose queryLocalInterface (answered by the subclass) returns the
 * interface proxy, so that Stub.asInterface hands out the proxy to every later caller.
 */
public abstract class ServiceProxyHandler implements InvocationHandler {

    protected Context context;
    /**
     * The real interface object of the service.
     */
    protected Object service;
    /**
     * The interface proxy handed out in its place.
     */
    protected Object proxy;

    @SuppressWarnings("unchecked")
    protected void hookService(String interfaceName, String serviceName) {
        Class<?> serviceManager = ReflectUtils.loadClass("android.os.ServiceManager");
        IBinder binder = (IBinder) ReflectUtils.invokeMethod(serviceManager, "getService", null,
                new Class<?>[]{String.class}, new Object[]{serviceName});
        Class<?> iface = ReflectUtils.loadClass(interfaceName);
        Class<?> stub = ReflectUtils.loadClass(interfaceName + "$Stub");
        if (binder == null || iface == null || stub == null) {
            return;
        }
        service = ReflectUtils.invokeMethod(stub, "asInterface", null, new Class<?>[]{IBinder.class}, new Object[]{binder});
        proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, this);
        Object binderProxy = Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class}, this);
        Map<String, IBinder> cache = (Map<String, IBinder>) ReflectUtils.getFieldValue(serviceManager, "sCache", null);
        if (cache != null) {
            cache.put(serviceName, (IBinder) binderProxy);
        }
    }
}
