/*
 * Keeps string-keyed preference values in one in-memory map and persists the whole map as a single
 * serialized file, with a sibling ".bak" file used for recovery. The constructor loads the file,
 * restoring a leftover backup first. Readers take the map's lock and read it directly, while each
 * editor buffers changes until commit or apply merges them into the map and rewrites the file.
 * Saving moves the current file aside as the backup before writing and deletes the backup only
 * after a full write, so a surviving backup marks an interrupted save. All map reads and each
 * merge-and-save sequence synchronize on the same holder object.
 */
package com.draratro.snei.np.android.prefs;

import android.content.SharedPreferences;

import com.draratro.snei.np.android.common.IoUtils;
import com.draratro.snei.np.android.common.Logger;
import com.draratro.snei.np.android.util.Serializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class BackupPreferences implements SharedPreferences
{
	private static final String logTag = BackupPreferences.class.getSimpleName();
	
	private final File file;
	private final File backupFile;
	
	/**
	 * Shared lock and value map: the constructor, readers, commit and apply all lock on this
	 * object, while the editors' put methods lock only their own editor.
	 */
	private final MapHolder store = new MapHolder();
	
	BackupPreferences(File file)
	{
		this.file = file;
		// The backup path is the data file's path with ".bak" appended, e.g. prefs/x.dat becomes
		// prefs/x.dat.bak.
		this.backupFile = getBackupFile(file);
		
		synchronized (store) {
			load();
			onDataChanged();
		}
	}
	
	private static File getBackupFile(File file)
	{
		return new File(file.getPath() + ".bak");
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T  cast(Object o) {
		return (T) o;
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> deserialize(byte[] bytes) throws IOException, ClassNotFoundException
	{
		return (HashMap<String, Object>) Serializer.deserialize(bytes);
	}
	
	private static byte[] serialize(HashMap<String, Object> map)throws IOException  {
		return Serializer.serialize(map);
	}
	
	/**
	 * Returns null rather than throwing when the file cannot be opened. A failed first attempt is
	 * treated as a missing parent directory, which is created before a single retry; if mkdirs
	 * reports failure, no retry happens.
	 */
	private static FileOutputStream openOutputStream(File file)
	{
		FileOutputStream fos = null;

		do {
			try { fos = new FileOutputStream(file); break; } catch (FileNotFoundException e) { /* ignore */ }
			// retry after creating the parent directory
			if (!file.getParentFile().mkdirs()) {
				Logger.error( BackupPreferences.logTag, "Failed to create directory for SharedPreferences. file=%s", file );
				break;
			}
			try { fos = new FileOutputStream(file); } catch (FileNotFoundException e) {
				Logger.error( BackupPreferences.logTag, "Failed to create SharedPreferences. file=%s, e=%s, msg=%s", file, e.getClass().getSimpleName(), e.getMessage() ); }
		} while (false);
		
		return fos;
	}
	
	private boolean load()
	{
		boolean succeeded = true;
		
		// A leftover backup means the last save did not finish, so the backup replaces the
		// possibly partial data file before reading.
		if (backupFile.exists()) {
			if (file.exists() && !file.delete()) {
				Logger.error( BackupPreferences.logTag, "Failed to delete. file=%s", file );
			}
			if (!backupFile.renameTo(file)) {
				Logger.error( BackupPreferences.logTag, "Failed to rename. from=%s, to=%s", backupFile, file );
			}
			Logger.warn( BackupPreferences.logTag, "Recover backup file. file=%s", file );
		}
		
		// A missing file is treated as a first run and counts as a successful load with an empty
		// map.
		if (!file.exists()) {
			return true;
		} else if (!file.canRead()) {
			Logger.error( BackupPreferences.logTag, "Permission denied. file=%s", file );
			return false;
		}
		
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			
			// read all
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			IoUtils.copy(bis, buffer);
			
			HashMap<String, Object> map = deserialize(buffer.toByteArray());
			
			// Entries are merged into the existing map rather than replacing it; at construction
			// the map is still empty.
			store.values.putAll(map);
			
			Logger.debug( BackupPreferences.logTag, "Succeeded to load. file=%s", file );
		} catch (IOException e) {
			// Any read, class or type failure leaves the map unchanged and returns false; the
			// constructor ignores this result, so the store then starts empty.
			Logger.error( BackupPreferences.logTag, "Failed to load. file=%s, e=%s, msg=%s", file, e.getClass().getSimpleName(), e.getMessage() );
			succeeded = false;
		} catch (ClassNotFoundException e) {
			Logger.error( BackupPreferences.logTag, "Failed to load. file=%s, e=%s, msg=%s", file, e.getClass().getSimpleName(), e.getMessage() );
			succeeded = false;
		} catch (ClassCastException e) {
			Logger.error( BackupPreferences.logTag, "Failed to load. file=%s, e=%s, msg=%s", file, e.getClass().getSimpleName(), e.getMessage() );
			succeeded = false;
		} finally {
			IoUtils.closeQuietly(bis);
		}
		return succeeded;
	}
	
	private boolean save()
	{
		boolean succeeded = false;

		// The current file is preserved before writing. With no backup present it is renamed to
		// become the backup. If an older backup already exists, that backup stays as the recovery
		// copy and the current file is simply deleted.
		if (file.exists()) {
			if (!backupFile.exists()) {
				if (!file.renameTo(backupFile)) {
					Logger.error( BackupPreferences.logTag, "Failed to create backup file. file=%s", backupFile );
					// The write is not attempted without a backup, so a failed rename leaves the
					// old file intact and returns false.
					return succeeded;
				}
				Logger.debug( BackupPreferences.logTag, "Succeeded to create backup file. file=%s", backupFile );
			} else {
				Logger.debug( BackupPreferences.logTag, "Deleted to file. file=%s", file );
				if (!file.delete()) {
					Logger.error( BackupPreferences.logTag, "Failed to delete. file=%s", file );
				}
			}
		}
		
		FileOutputStream fos = openOutputStream(file);
		if (null != fos) {
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			try {
				// The entire map is serialized on every save, so the cost grows with the number of
				// stored keys, not the number of changes.
				bos.write(serialize(store.values));
				bos.flush();
				succeeded = true;
				Logger.debug( BackupPreferences.logTag, "Succeeded to save. file=%s", file );
				// The backup is removed only after the new file is fully flushed; deleting it
				// earlier would lose the recovery copy if the write failed.
				if (backupFile.exists() && !backupFile.delete()) {
					Logger.error( BackupPreferences.logTag, "Failed to delete. file=%s", backupFile );
				}
			} catch (IOException e) {
				Logger.error( BackupPreferences.logTag, "Failed to save. file=%s, e=%s, msg=%s", file, e.getClass().getSimpleName(), e.getMessage() );
			} finally {
				IoUtils.closeQuietly(bos); // will close fos as well
			}
			// After a failed write the backup still exists, so the next load restores it in place
			// of this file.
			if (!succeeded) {
				// remove the partially-written file once the stream is closed
				if (file.exists() && !file.delete()) {
					Logger.error( BackupPreferences.logTag, "Failed to clean up partially-written file. file=%s", file );
				}
			}
		}
		
		// Also false when the output stream could not be opened.
		return succeeded;
	}
	
	/**
	 * Called under the store lock after the initial load and after each merge of pending edits.
	 */
	private final void onDataChanged()
	{
		// n.op.
	}
	
	public boolean isEmpty()
	{
		synchronized (store) {
			return store.values.isEmpty();
		}
	}
	
	@Override
	public boolean contains(String key)
	{
		synchronized (store) {
			return store.values.containsKey(key);
		}
	}

	@Override
	public Editor edit()
	{
		return new BackupEditor();
	}

	@Override
	public Map<String, ?> getAll()
	{
		// Returns a shallow copy taken under the lock, so callers can iterate it while later
		// commits change the store; stored sets inside it are the same objects.
		HashMap<String, Object> map = new HashMap<String,Object>();
		synchronized (store) {
			map.putAll(store.values);
		}
		return map;
	}

	@Override
	public boolean getBoolean(String key, boolean defValue)
	{
		synchronized (store) {
			// A missing key and a key stored with null both fall back to defValue; a value of
			// another type throws ClassCastException.
			Boolean value = cast(store.values.get(key));
			return null != value ? value.booleanValue() : defValue;
		}
	}

	@Override
	public float getFloat(String key, float defValue)
	{
		synchronized (store) {
			Float value = cast(store.values.get(key));
			return null != value ? value.floatValue() : defValue;
		}
	}

	@Override
	public int getInt(String key, int defValue)
	{
		synchronized (store) {
			Integer value = cast(store.values.get(key));
			return null != value ? value.intValue() : defValue;
		}
	}

	@Override
	public long getLong(String key, long defValue)
	{
		synchronized (store) {
			Long value = cast(store.values.get(key));
			return null != value ? value.longValue() : defValue;
		}
	}

	@Override
	public String getString(String key, String defValue)
	{
		synchronized (store) {
			String value = cast(store.values.get(key));
			return null != value ? value : defValue;
		}
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defValues)
	{
		synchronized (store) {
			Set<String> value = cast(store.values.get(key));
			// The stored set object is returned directly, not a copy.
			return null != value ? value : defValues;
		}
	}
	
	/**
	 * Holder of the stored values; also used as the lock for them
	 */
	private static class MapHolder
	{
		public HashMap<String, Object> values = new HashMap<String, Object>(); 
	}

	/**
	 * Simple implementation of {@link Editor} interface
	 */
	private final class BackupEditor implements Editor
	{
		/**
		 * Buffered edits: each key maps to its new value, to null when put with null, or to the
		 * editor itself when removed.
		 */
		private final Map<String, Object> pending = new HashMap<String, Object>();
		
		/**
		 * Set by clear(). It takes effect before the pending puts of the same commit regardless of
		 * call order, so clear().putInt(...) and putInt(...).clear() both keep the put.
		 */
		private boolean clearRequested = false;
		
		private void commitPending()
		{
			synchronized (this) {
				if (clearRequested) {
					store.values.clear();
					clearRequested = false;
				}
				for (Map.Entry<String, Object> entry : pending.entrySet()) {
					String key = entry.getKey();
					Object value = entry.getValue();
					// the editor itself marks a removed key
					if (value == this) {
						if (store.values.containsKey(key)) {
							store.values.remove(key);
						}
					} else {
						// An equal existing value is left in place, e.g. putInt("n", 3) when "n"
						// already holds 3 skips the put; a stored null is always overwritten.
						if (store.values.containsKey(key)) {
							Object o = store.values.get(key);
							if (null != o) {
								if (o.equals(value)) continue;
							}
						}
						store.values.put(key, value);
					}
				}
				// Pending edits are dropped after each commit, so the same editor can be reused
				// for a new batch; clearRequested was reset above.
				pending.clear();
			}
		}
			
		@Override
		public void apply()
		{
			// apply and commit behave the same way here: both merge and write the file
			// synchronously under the store lock, and apply discards the save result.
			synchronized (BackupPreferences.this.store) {
				commitPending();
				onDataChanged();
				save();
			}
		}

		@Override
		public Editor clear()
		{
			synchronized (this) {
				clearRequested = true;
				return this;
			}
		}

		@Override
		public boolean commit()
		{
			synchronized (BackupPreferences.this.store) {
				commitPending();
				onDataChanged();
				return save();
			}
		}

		@Override
		public Editor putBoolean(String key, boolean value)
		{
			synchronized (this) {
				pending.put(key, Boolean.valueOf(value));
				return this;
			}
		}

		@Override
		public Editor putFloat(String key, float value)
		{
			synchronized (this) {
				pending.put(key, Float.valueOf(value));
				return this;
			}
		}

		@Override
		public Editor putInt(String key, int value)
		{
			synchronized (this) {
				pending.put(key, Integer.valueOf(value));
				return this;
			}
		}

		@Override
		public Editor putLong(String key, long value)
		{
			synchronized (this) {
				pending.put(key, Long.valueOf(value));
				return this;
			}
		}

		@Override
		public Editor putString(String key, String value)
		{
			synchronized (this) {
				pending.put(key, value);
				return this;
			}
		}

		@Override
		public Editor putStringSet(String key, Set<String> values)
		{
			synchronized (this) {
				// The set is copied so later changes to the caller's set do not alter the pending
				// or stored value; null stays null.
				pending.put(key, null != values ? new HashSet<String>(values) : null);
				return this;
			}
		}

		@Override
		public Editor remove(String key)
		{
			synchronized (this) {
				// The editor instance serves as the removal marker because no caller-supplied
				// value can be identical to it.
				pending.put(key, this);
				return this;
			}
		}
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		// Change listeners are not supported; both register and unregister throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		throw new UnsupportedOperationException();
	}	
}
