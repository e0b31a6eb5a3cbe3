/*
 * Proxy handler for the window system service, installed via the inherited hookService with
 * interface android.view.IWindowManager and service name window. Calls other than
 * queryLocalInterface go to a systemservice WindowManagerHook built on each call, with the
 * inherited service object.
 */
package com.torrono.tv.lib.plugin.hook.service;

import android.content.Context;

import com.torrono.tv.lib.plugin.hook.ServiceProxyHandler;

import java.lang.reflect.Method;

public class WindowServiceHook extends ServiceProxyHandler {
	
	public WindowServiceHook(Context context) {
		this.context = context;
	}
	public static WindowServiceHook create(Context context) {
		return new WindowServiceHook(context);
	}
	public void install() {
		hookService("android.view.IWindowManager", "window");
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// A Binder local-interface lookup receives the proxy itself.
		if ("queryLocalInterface".equals(method.getName())) {
			return this.proxy;
		}
		com.torrono.tv.lib.plugin.hook.systemservice.WindowManagerHook handler = com.torrono.tv.lib.plugin.hook.systemservice.WindowManagerHook.create(context);
		return handler.handle(proxy, method, args, service);
	}

}
