/*
 * Wraps reads, writes and removals on the preferences file named "settings", opened in mode 0
 * (private). Each write commits synchronously and returns the success flag from commit.
 */
package com.elrotro.mgarden.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class PreferencesUtils {

	public static boolean putString(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("settings", 0).edit();
		editor.putString(key, value);

		// commit writes to disk on the calling thread and returns false if the write failed.
		return editor.commit();
	}

	public static String getString(Context context, String key) {
		// Keys that are missing come back as an empty string rather than null.
		return getStringOrDefault(context, key, "");
	}

	public static String getStringOrDefault(Context context, String key, String def) {
		return context.getSharedPreferences("settings", 0).getString(key, def);
	}

	public static boolean putBoolean(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("settings", 0).edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return context.getSharedPreferences("settings", 0).getBoolean(key, defValue);
	}

	/**
	 * Returns every stored entry, with values of mixed types.
	 */
	public static Map<String, ?> getAll(Context context) {
		return context.getSharedPreferences("settings", 0).getAll();
	}
	
	public static boolean remove(Context context, String key) {
		SharedPreferences.Editor editor = context.getSharedPreferences("settings", 0).edit();
		editor.remove(key);
		return editor.commit();
	}
}
