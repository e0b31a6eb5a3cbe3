/*
 * Proxy handler for the connectivity system service, installed through the inherited hookService
 * with interface android.net.IConnectivityManager and service name connectivity. Each call other
 * than queryLocalInterface builds a new systemservice ConnectivityServiceHook and returns whatever
 * its handle method produces for the inherited service.
 */
package com.torrono.tv.lib.plugin.hook.service;

import android.content.Context;

import com.torrono.tv.lib.plugin.hook.ServiceProxyHandler;

import java.lang.reflect.Method;

public class ConnectivityServiceHook extends ServiceProxyHandler {
	
	public ConnectivityServiceHook(Context context) {
		this.context = context;
	}
	public static ConnectivityServiceHook create(Context context) {
		return new ConnectivityServiceHook(context);
	}
	public void install() {
		hookService("android.net.IConnectivityManager", "connectivity");
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Returning this.proxy here lets a Binder local-interface lookup resolve to the proxy.
		if ("queryLocalInterface".equals(method.getName())) {
			return this.proxy;
		}
		com.torrono.tv.lib.plugin.hook.systemservice.ConnectivityServiceHook handler = com.torrono.tv.lib.plugin.hook.systemservice.ConnectivityServiceHook.create(context);
		return handler.handle(proxy, method, args, service);
	}

}
