/*
 * Installs a PluginInstrumentation as the process's Instrumentation by reflection. The constructor
 * builds it from the given context, and replaceInstrumentation finds the current ActivityThread
 * and overwrites its mInstrumentation field with it.
 */
package com.torrono.tv.lib.plugin.hook.instrumentation;

import android.app.Instrumentation;
import android.content.Context;

import com.torrono.tv.lib.plugin.reflect.ReflectUtils;

public class InstrumentationReplacer {
	private Instrumentation instrumentation;
	
	public InstrumentationReplacer(Context context) {
		instrumentation = PluginInstrumentation.create(context);
	}
	
	public static InstrumentationReplacer create(Context context) {
		return new InstrumentationReplacer(context);
	}
	
	public void replaceInstrumentation() {
		Class<?> activityThreadClass = ReflectUtils.loadClass("android.app.ActivityThread");
		// currentActivityThread is static, so the call has a null target and no arguments.
		Object currentActivityThread = ReflectUtils.invokeMethod(activityThreadClass, "currentActivityThread", null, new Class<?>[]{}, new Object[]{});
		ReflectUtils.setFieldValue(activityThreadClass, "mInstrumentation", currentActivityThread, instrumentation);
	}
}
