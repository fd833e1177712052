/*
 * Saves and restores the library's last action as a small JSON object with kind, system and rom
 * keys, in a fixed file under the app's files directory. record writes it, recordLaunch is the
 * same call under another name, and read rebuilds an instance or gives null; the kind goes through
 * ActionKindUtil as a name on write and back to a number on read.
 */
package app.launch;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.arcade.callbacks.ActionKindUtil;
import app.input.CoreSystem;

/**
 * The last game played (kind 1) or saved (kind 2), kept in one small file so the library can return
 * to it on the next start.
 */
public final class LaunchLogger {
    public final String systemId;
    public final String romName;
    public final int entryType;

    private LaunchLogger(final String systemId, final String romName, final int entryType) {
        this.systemId = systemId;
        this.romName = romName;
        this.entryType = entryType;
    }

    /**
     * Fixed name, so every record replaces the one before.
     */
    public static File file(final Context context) {
        return new File(context.getFilesDir(), "last_action.json");
    }

    /** Writes the record; a failed write only loses the record. */
    public static void record(final Context context, final int kind, final CoreSystem system, final String romName) {
        // FileOutputStream truncates the file, so a record never mixes with the previous one; a
        // failure partway can leave it cut short, which read then reports as null.
        try (FileOutputStream out = new FileOutputStream(file(context))) {
            JSONObject json = new JSONObject();
            // The kind is stored by name and turned back into a number by kindFromName in read.
            json.put("kind", ActionKindUtil.kindName(kind));
            json.put("system", system.id);
            json.put("rom", romName);
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | org.json.JSONException ignored) {
        }
    }

    public static void recordLaunch(final Context context, final int kind, final CoreSystem system, final String romName) {
        record(context, kind, system, romName);
    }

    /** Returns null when there is no record or it cannot be read. */
    public static LaunchLogger read(final Context context) {
        try {
            // A missing file, bad JSON or a missing key all land in the catch below; the system
            // comes back as its id string, not as a CoreSystem.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file(context).toPath()), StandardCharsets.UTF_8));
            return new LaunchLogger(json.getString("system"), json.getString("rom"), ActionKindUtil.kindFromName(json.getString("kind")));
        } catch (Exception e) {
            return null;
        }
    }
}
