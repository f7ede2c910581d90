/*
 * Checks that NoBackupPreferences keeps its values as a serialized HashMap in prefs/NAME.dat under
 * the no-backup folder. On first load it moves the platform SharedPreferences of the same name
 * into that file, and only when the file holds nothing yet. At load a leftover .bak file is
 * preferred over the .dat, and the platform values stay put when the file cannot be written.
 */
package com.draratro.snei.np.android.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.draratro.snei.np.android.util.Serializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NoBackupPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Path of a named file in the "prefs" folder under the no-backup files folder.
     */
    private File file(String name) {
        return new File(new File(context.getNoBackupFilesDir(), "prefs"), name);
    }

    @Test
    public void migratesPlatformValuesOnceAndCommitWritesTheFile() throws Exception {
        SharedPreferences platform = context.getSharedPreferences("m", Context.MODE_PRIVATE);
        platform.edit().putString("s", "v").putInt("i", 3).commit();

        SharedPreferences prefs = NoBackupPreferences.getPreferences(context, "m", Context.MODE_PRIVATE);
        assertEquals("v", prefs.getString("s", null));
        assertEquals(3, prefs.getInt("i", 0));
        // Once moved, the values are removed from the platform preferences, so the move happens
        // only once.
        assertTrue(platform.getAll().isEmpty());

        assertTrue(prefs.edit().putLong("l", 7L).remove("s").commit());
        // commit writes the whole map to m.dat at once, as one serialized HashMap with the removal
        // already applied.
        HashMap<?, ?> saved = (HashMap<?, ?>) Serializer.deserialize(
                java.nio.file.Files.readAllBytes(file("m.dat").toPath()));
        assertEquals(7L, saved.get("l"));
        assertFalse(saved.containsKey("s"));
    }

    @Test
    public void backupOfAnInterruptedSaveWinsAtLoad() throws Exception {
        write(file("b.dat"), "partial");
        write(file("b.dat.bak"), "previous");
        // the file already holds values, so the platform's are not moved in again
        context.getSharedPreferences("b", Context.MODE_PRIVATE).edit().putString("p", "v").commit();

        SharedPreferences prefs = NoBackupPreferences.getPreferences(context, "b", Context.MODE_PRIVATE);
        // Both files hold a map under "k"; the .bak one's "previous" is the value loaded.
        assertEquals("previous", prefs.getString("k", null));
        // The backup file is gone after loading.
        assertFalse(file("b.dat.bak").exists());
        assertFalse(prefs.contains("p"));
    }

    @Test
    public void aCopyThatCannotBeWrittenLeavesThePlatformValues() throws Exception {
        // a file stands where the no-backup folder goes
        File folder = file("f.dat").getParentFile();
        folder.getParentFile().mkdirs();
        // Making "prefs" an ordinary file means no .dat file can be created inside it.
        assertTrue(folder.createNewFile());
        SharedPreferences platform = context.getSharedPreferences("f", Context.MODE_PRIVATE);
        platform.edit().putString("s", "v").commit();

        NoBackupPreferences.getPreferences(context, "f", Context.MODE_PRIVATE);
        // When the copy could not be written, the platform value stays where it was.
        assertEquals("v", platform.getString("s", null));
    }

    /**
     * Writes a one-entry map under "k" in the same serialized form the class reads.
     */
    private static void write(File f, String value) throws IOException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("k", value);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(Serializer.serialize(map));
        }
    }
}
