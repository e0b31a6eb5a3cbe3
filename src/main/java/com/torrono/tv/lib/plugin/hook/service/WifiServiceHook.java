/*
 * Proxy handler for the Wi-Fi system service, installed via the inherited hookService with
 * interface android.net.wifi.IWifiManager and service name wifi. Calls other than
 * queryLocalInterface go to a systemservice WifiServiceHook created anew each time, with the
 * inherited service.
 */
package com.torrono.tv.lib.plugin.hook.service;

import android.content.Context;

import com.torrono.tv.lib.plugin.hook.ServiceProxyHandler;

import java.lang.reflect.Method;

public class WifiServiceHook extends ServiceProxyHandler {
	
	public WifiServiceHook(Context context) {
		this.context = context;
	}
	public static WifiServiceHook create(Context context) {
		return new WifiServiceHook(context);
	}
	public void install() {
		hookService("android.net.wifi.IWifiManager", "wifi");
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// A Binder local-interface lookup receives the proxy itself.
		if ("queryLocalInterface".equals(method.getName())) {
			return this.proxy;
		}
		com.torrono.tv.lib.plugin.hook.systemservice.WifiServiceHook handler = com.torrono.tv.lib.plugin.hook.systemservice.WifiServiceHook.create(context);
		return handler.handle(proxy, method, args, service);
	}

}
