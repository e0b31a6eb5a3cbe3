/*
 * Proxy handler for the audio system service. install calls the inherited hookService with
 * interface android.media.IAudioService and service name audio. Every other proxied call goes to a
 * new systemservice AudioServiceHook on each invocation, along with the inherited service object.
 */
package com.torrono.tv.lib.plugin.hook.service;

import android.content.Context;

import com.torrono.tv.lib.plugin.hook.ServiceProxyHandler;

import java.lang.reflect.Method;

public class AudioServiceHook extends ServiceProxyHandler {
	
	public AudioServiceHook(Context context) {
		this.context = context;
	}
	public static AudioServiceHook create(Context context) {
		return new AudioServiceHook(context);
	}
	public void install() {
		hookService("android.media.IAudioService", "audio");
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// queryLocalInterface answers with the proxy itself, so a Binder asInterface lookup
		// returns the proxy.
		if ("queryLocalInterface".equals(method.getName())) {
			return this.proxy;
		}
		com.torrono.tv.lib.plugin.hook.systemservice.AudioServiceHook handler = com.torrono.tv.lib.plugin.hook.systemservice.AudioServiceHook.create(context);
		return handler.handle(proxy, method, args, service);
	}

}
