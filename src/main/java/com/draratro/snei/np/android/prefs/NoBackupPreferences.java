/*
 * Hands out preferences that live in the app's no-backup directory on API 23 and above, and falls
 * back to the platform's shared preferences below that. One store per name is cached for the life
 * of the process. The first time a name is requested, an empty store is filled from the platform
 * preferences of the same name and mode, and those are then cleared. A non-empty store is taken as
 * already migrated, and a failed migration is not retried while the cached store stays in memory.
 */
package com.draratro.snei.np.android.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.draratro.snei.np.android.common.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NoBackupPreferences
{
	private static final String logTag = NoBackupPreferences.class.getSimpleName();
	
	/**
	 * Cache keyed by preference name only, so the mode passed in later calls for a cached name has
	 * no effect; guarded by its own lock.
	 */
	private static final HashMap<String, BackupPreferences> instances = new HashMap<String, BackupPreferences>();
	
	public static SharedPreferences getPreferences(Context context, String name, int mode)
	{
		SharedPreferences prefs;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			prefs = context.getSharedPreferences(name, mode);
		} else {
			synchronized (instances) {
				BackupPreferences backupPrefs = instances.get(name);
				if (null == backupPrefs) {
					do {
						File file = getNoBackupFile(context, name);
						backupPrefs = new BackupPreferences(file);
						// The store is cached before migration, so even a failed migration leaves
						// a usable, possibly empty, store for this and later calls.
						instances.put(name, backupPrefs);
						if (!backupPrefs.isEmpty()) {
							// すでにマイグレーション済み
							break;
						}
						if (migrate(context, name, mode, backupPrefs)) {
							break;
						}
						// マイグレーションに失敗した場合も
						// とりあえず１回は呼び出し元のリクエストに答えるのみとする
					} while (false);
				}
				prefs = backupPrefs;
			}
		}
		
		return prefs;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static File getNoBackupFile(Context context, String name)
	{
		// Places name.dat in a prefs subdirectory, e.g. the name "settings" becomes
		// prefs/settings.dat under the no-backup directory.
		return resolveFile(new File(context.getNoBackupFilesDir(), "prefs"), name + ".dat");
	}
	
	private static File resolveFile(File directory, String child)
	{
		// A name containing a separator is rejected with IllegalArgumentException, which
		// propagates out of getPreferences.
		if (child.indexOf(File.separatorChar) >= 0) {
			throw new IllegalArgumentException("File " + child + " contains a path separator.");
		}
		return new File(directory, child);
	}
	
	private static boolean migrate(Context context, String name, int mode, BackupPreferences backupPrefs)
	{
		Logger.debug( NoBackupPreferences.logTag, "Migration started. name=%s", name );
		
		SharedPreferences srcPrefs = context.getSharedPreferences(name, mode);

		Map<String, ?> entries = srcPrefs.getAll();
		boolean succeeded;
		
		// backupPrefs is always empty when called from getPreferences, so in practice this branch
		// depends only on whether the source is empty.
		if (entries.isEmpty() && backupPrefs.isEmpty()) {
			// すでに未使用(=空)
			Logger.debug( NoBackupPreferences.logTag, "Migration unnecessary. name=%s", name );

			succeeded = true;

		} else {
			succeeded = copyPreferences(backupPrefs, entries);
			if (!succeeded) {
				Logger.warn( NoBackupPreferences.logTag, "Failed to migrate to no-backup preferences. name=%s", name );
			}
			// The source is cleared only once its values are in the no-backup store.
			if (succeeded && !clearPreferences(srcPrefs)) { // 元の設定を消去
				Logger.warn( NoBackupPreferences.logTag, "Failed to cleanup of pre-migration preferences. name=%s", name );
			}
	
			Logger.debug( NoBackupPreferences.logTag, "Migration terminated. name=%s, succeeded=%b", name, succeeded );
		}
		
		return succeeded;
	}
	
	private static boolean clearPreferences(SharedPreferences prefs)
	{
		boolean succeeded = false;

		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			// commit writes synchronously and reports whether the clear reached storage; any
			// throwable is logged and reported as false.
			succeeded = editor.commit();
		} catch (Throwable t) {
			Logger.warn( NoBackupPreferences.logTag, "Catch a throwable. t=%s, msg=%s", t.getClass().getSimpleName(), t.getMessage() );
		}

		return succeeded;
	}
	
	private static boolean copyPreferences(SharedPreferences dstPrefs, Map<String, ?> src)
	{
		boolean succeeded = false;

		try {
			SharedPreferences.Editor editor = dstPrefs.edit();
			// The destination is cleared first, so it ends up holding exactly the copied entries.
			editor.clear();
			for (Iterator<?> itor = src.entrySet().iterator(); itor.hasNext();) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, ?> entry = (Map.Entry<String, ?>) itor.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				// Each value is re-put with the setter matching its runtime type; null values and
				// other types are skipped without making the copy fail.
				if (value instanceof String) {
					editor.putString(key, (String) value);
				} else if (value instanceof Set) {
					@SuppressWarnings("unchecked")
					Set<String> values = (Set<String>)value;
					editor.putStringSet(key, values);
				} else if (value instanceof Integer) {
					editor.putInt(key, (Integer) value);
				} else if (value instanceof Long) {
					editor.putLong(key, (Long) value);
				} else if (value instanceof Float) {
					editor.putFloat(key, (Float) value);
				} else if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean) value);
				} else {
					if (null == value) {
						Logger.warn( NoBackupPreferences.logTag, "Ignore null value. key=%s", key );
					} else {
						Logger.warn( NoBackupPreferences.logTag, "Ignore unsupported type value. key=%s, type=%s", key, value.getClass().getSimpleName() );
					}
				}
			}
			// For a BackupPreferences destination, commit returns the result of its file save.
			succeeded = editor.commit();
		} catch (Throwable t) {
			Logger.warn( NoBackupPreferences.logTag, "Catch a throwable. t=%s, msg=%s", t.getClass().getSimpleName(), t.getMessage() );
		}
		
		return succeeded;
	}
}
