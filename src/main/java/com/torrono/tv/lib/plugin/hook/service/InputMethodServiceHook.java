/*
 * Proxy handler for the input method system service, installed via the inherited hookService with
 * interface com.android.internal.view.IInputMethodManager and service name input_method. Calls
 * other than queryLocalInterface are delegated to a systemservice InputMethodServiceHook created
 * fresh for each call, together with the inherited service.
 */
package com.torrono.tv.lib.plugin.hook.service;

import android.content.Context;

import com.torrono.tv.lib.plugin.hook.ServiceProxyHandler;

import java.lang.reflect.Method;

public class InputMethodServiceHook extends ServiceProxyHandler {
	
	public InputMethodServiceHook(Context context) {
		this.context = context;
	}
	public static InputMethodServiceHook create(Context context) {
		return new InputMethodServiceHook(context);
	}
	public void install() {
		hookService("com.android.internal.view.IInputMethodManager", "input_method");
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// A Binder local-interface lookup receives the proxy, so later calls keep passing through
		// this handler.
		if ("queryLocalInterface".equals(method.getName())) {
			return this.proxy;
		}
		com.torrono.tv.lib.plugin.hook.systemservice.InputMethodServiceHook handler = com.torrono.tv.lib.plugin.hook.systemservice.InputMethodServiceHook.create(context);
		return handler.handle(proxy, method, args, service);
	}

}
