/*
 * Keeps a SharedPreferences map in memory and stores it as one Java-serialized HashMap in the file
 * at the given path. The constructor loads that file once; if it is missing or cannot be read or
 * cast, the map starts empty and the failure goes to Dbg.e. Reads go straight to the map under the
 * instance lock. Each edit() returns a separate editor that collects changes and, on commit or
 * apply, merges them into the map under the same lock and rewrites the whole file. Registered
 * listeners are not kept.
 */
package com.syrafen.common;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences kept in a file of its own at the given path; every commit or apply writes the
 * whole map, and a new instance on the same path reads it back.
 */
public class PersistantPreferences implements SharedPreferences {
	/**
	 * Only the path is held here; the file is opened again on every commit.
	 */
	private final File file;
	/**
	 * The live map, read and changed only while holding this instance's monitor, so a commit on
	 * one thread is seen whole by get, getAll and contains on another.
	 */
	private final HashMap<String, Object> values;

	@SuppressWarnings("unchecked")
	public PersistantPreferences(String path) {
		file = new File(path);
		// If the file is absent, or reading or the cast throws, this empty map is what the
		// instance starts with, because read is only replaced after readObject succeeds.
		HashMap<String, Object> read = new HashMap<String, Object>();
		if (file.exists()) {
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(new FileInputStream(file));
				read = (HashMap<String, Object>) in.readObject();
			} catch (Exception e) {
				Dbg.e(e);
			} finally {
				// closeStream ignores null, so this also covers a FileInputStream constructor that
				// threw before in was set.
				Helpers.closeStream(in);
			}
		}
		values = read;
	}

	@SuppressWarnings("unchecked")
	private synchronized <T> T get(String key, T defValue) {
		// The cast is unchecked, so a value stored as another type only fails where getInt and the
		// other getters unbox or use it; a missing key yields the caller's default.
		return values.containsKey(key) ? (T) values.get(key) : defValue;
	}

	/**
	 * A shallow copy, so changing the returned map leaves values untouched, though any stored sets
	 * are the same objects.
	 */
	@Override public synchronized Map<String, ?> getAll() { return new HashMap<String, Object>(values); }
	@Override public String getString(String key, String defValue) { return get(key, defValue); }
	@Override public Set<String> getStringSet(String key, Set<String> defValues) { return get(key, defValues); }
	@Override public int getInt(String key, int defValue) { return get(key, defValue); }
	@Override public long getLong(String key, long defValue) { return get(key, defValue); }
	@Override public float getFloat(String key, float defValue) { return get(key, defValue); }
	@Override public boolean getBoolean(String key, boolean defValue) { return get(key, defValue); }
	@Override public synchronized boolean contains(String key) { return values.containsKey(key); }
	/**
	 * A new editor per call, so two editors never share pending changes.
	 */
	@Override public Editor edit() { return new PersistantEditor(); }
	@Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {}
	@Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {}

	/**
	 * Collects the changes; commit applies a clear first, then removals and puts, and saves.
	 */
	class PersistantEditor implements Editor {
		private final Map<String, Object> puts = new HashMap<String, Object>();
		private final Set<String> removes = new HashSet<String>();
		private boolean clear;

		@Override public Editor putString(String key, String value) { puts.put(key, value); return this; }
		/**
		 * The set is copied so later changes to the caller's set do not alter the pending value;
		 * null is kept and acts as a removal at commit.
		 */
		@Override public Editor putStringSet(String key, Set<String> values) { puts.put(key, values == null ? null : new HashSet<String>(values)); return this; }
		@Override public Editor putInt(String key, int value) { puts.put(key, value); return this; }
		@Override public Editor putLong(String key, long value) { puts.put(key, value); return this; }
		@Override public Editor putFloat(String key, float value) { puts.put(key, value); return this; }
		@Override public Editor putBoolean(String key, boolean value) { puts.put(key, value); return this; }
		@Override public Editor remove(String key) { removes.add(key); return this; }
		@Override public Editor clear() { clear = true; return this; }
		/**
		 * Runs the same synchronous write as commit on the calling thread and drops its result.
		 */
		@Override public void apply() { commit(); }

		@Override
		public boolean commit() {
			synchronized (PersistantPreferences.this) {
				// Clear runs first, then removals, then puts, so remove("k") and putInt("k", 1) in
				// one editor leave k = 1, and clear plus put keeps only the put keys.
				if (clear) values.clear();
				for (String key : removes) values.remove(key);
				for (Map.Entry<String, Object> e : puts.entrySet()) {
					if (e.getValue() == null) values.remove(e.getKey());
					else values.put(e.getKey(), e.getValue());
				}
				ObjectOutputStream out = null;
				try {
					// getAbsoluteFile gives a bare relative name a parent directory, so mkdirs
					// never runs on a null parent.
					file.getAbsoluteFile().getParentFile().mkdirs();
					out = new ObjectOutputStream(new FileOutputStream(file));
					out.writeObject(values);
					return true;
				} catch (Exception e) {
					// The in-memory map has already changed by this point, so a false result means
					// only the file is behind. The editor's collected changes are not reset, so
					// committing it again applies them again.
					Dbg.e(e);
					return false;
				} finally {
					Helpers.closeStream(out);
				}
			}
		}
	}
}
