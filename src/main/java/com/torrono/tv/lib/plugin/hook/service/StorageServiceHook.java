/*
 * Proxy handler for the storage system service registered under the name mount. Its calls, other
 * than queryLocalInterface, are delegated to a systemservice MountServiceHook created fresh on
 * each call with the inherited service object.
 */
package com.torrono.tv.lib.plugin.hook.service;

import android.content.Context;

import com.torrono.tv.lib.plugin.hook.ServiceProxyHandler;

import java.lang.reflect.Method;

public class StorageServiceHook extends ServiceProxyHandler {
	
	public StorageServiceHook(Context context) {
		this.context = context;
	}
	public static StorageServiceHook create(Context context) {
		return new StorageServiceHook(context);
	}
	public void install() {
		// From Android O onward the interface is android.os.storage.IStorageManager, earlier
		// android.os.storage.IMountService; both are hooked under the service name mount.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			hookService("android.os.storage.IStorageManager", "mount");
		} else {
			hookService("android.os.storage.IMountService", "mount");
		}
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// queryLocalInterface returns the proxy so Binder lookups resolve to it.
		if ("queryLocalInterface".equals(method.getName())) {
			return this.proxy;
		}
		com.torrono.tv.lib.plugin.hook.systemservice.MountServiceHook handler = com.torrono.tv.lib.plugin.hook.systemservice.MountServiceHook.create(context);
		return handler.handle(proxy, method, args, service);
	}

}
