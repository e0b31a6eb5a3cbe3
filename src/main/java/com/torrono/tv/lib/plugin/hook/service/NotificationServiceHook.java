/*
 * Proxy handler for the notification system service, installed via the inherited hookService with
 * interface android.app.INotificationManager and service name notification. Every call except
 * queryLocalInterface is delegated to a systemservice NotificationServiceHook created per call,
 * given the proxy, method, arguments and inherited service.
 */
package com.torrono.tv.lib.plugin.hook.service;

import android.content.Context;

import com.torrono.tv.lib.plugin.hook.ServiceProxyHandler;

import java.lang.reflect.Method;

public class NotificationServiceHook extends ServiceProxyHandler {
	
	public NotificationServiceHook(Context context) {
		this.context = context;
	}
	public static NotificationServiceHook create(Context context) {
		return new NotificationServiceHook(context);
	}
	public void install() {
		hookService("android.app.INotificationManager", "notification");
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Answering queryLocalInterface with the proxy makes Binder lookups resolve to it.
		if ("queryLocalInterface".equals(method.getName())) {
			return this.proxy;
		}
		com.torrono.tv.lib.plugin.hook.systemservice.NotificationServiceHook handler = com.torrono.tv.lib.plugin.hook.systemservice.NotificationServiceHook.create(context);
		return handler.handle(proxy, method, args, service);
	}

}
