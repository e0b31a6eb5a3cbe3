/*
 * Reads, writes and removes boolean and string values in the private shared-preferences file named
 * HOST. Writes use commit, which saves synchronously and blocks the caller until the write
 * finishes.
 */
package com.torrono.tv.lib.plugin.reflect;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

	public static boolean getBooleanPref(Context context, String key, boolean defaultValue){
		SharedPreferences sp = context.getSharedPreferences("HOST", Context.MODE_PRIVATE);
		// Returns defaultValue when the key is absent.
		return sp.getBoolean(key, defaultValue);
	}

	public static String getStringPref(Context context, String key, String defaultValue){
		SharedPreferences sp = context.getSharedPreferences("HOST", Context.MODE_PRIVATE);
		return sp.getString(key, defaultValue);
	}

	/**
	 * Removing an absent key changes nothing, but commit still runs.
	 */
	public static void removePref(Context context, String key){
		SharedPreferences sp = context.getSharedPreferences("HOST", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.commit();
	}

	public static void putBooleanPref(Context context, String key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences("HOST", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Storing a null string acts like removing the key, as SharedPreferences.Editor defines.
	 */
	public static void putStringPref(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences("HOST", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

}
