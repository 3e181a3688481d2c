/*
 * Typed wrapper over a SharedPreferences store, which is either the context's default preferences
 * or a PersistantPreferences built from a file's absolute path. Every setter commits synchronously
 * through its own editor, and a "changed" flag lets callers mark and clear pending changes.
 */
package com.syrafen.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

public abstract class AppSettingsBase {
	private final SharedPreferences mPrefs;	
	protected static final String CHANGED = "changed";
	
	/**
	 * Defaults to true, so a store where the flag was never written reads as changed.
	 */
	public boolean isChanged() {
		return getBoolean(CHANGED, true);
	}
	
	public void setChanged() {
		set(CHANGED, true);
	}
	
	public void setNotChanged() {
		set(CHANGED, false);
	}
	
	protected AppSettingsBase(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	protected AppSettingsBase(Context context, String file) {
		// A relative file name is resolved against the process working directory.
		mPrefs = new PersistantPreferences(new File(file).getAbsolutePath());
	}
	
	public String getString(String key, String defValue) {
		return mPrefs.getString(key, defValue);
	}
	
	public int getInt(String key, int defValue) {
		return mPrefs.getInt(key, defValue);
	}
	
	public boolean getBoolean(String key, boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}
	
	public float getFloat(String key, float defValue) {
		return mPrefs.getFloat(key, defValue);
	}
	
	public boolean has(String key) {
		return mPrefs.contains(key);
	}
	
	public void set(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}
	
	public void set(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}
	
	public void set(String key, float value) {
		mPrefs.edit().putFloat(key, value).commit();
	}
	
	/**
	 * Only this String setter checks its key; the other setters pass any key through.
	 */
	public void set(String key, String value) {
		if (Helpers.empty(key))
			throw new IllegalArgumentException("key may not be ampty");
		mPrefs.edit().putString(key, value).commit();
	}
	
	public void delete(String key) {
		mPrefs.edit().remove(key).commit();
	}
	
	public void reset() {
		mPrefs.edit().clear().commit();
	}
	
	abstract protected String getConfName();
}
