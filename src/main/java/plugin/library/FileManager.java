/*
 * Persists a list of ids as UTF-8 text, one per line, in a file under the app's files directory,
 * through one shared instance; each write replaces the whole list, and a later read splits it back
 * into an array.
 */
package plugin.library;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the ids of the scheduled notifications, one a line, in a small file in the app's files
 * folder.
 */
public class FileManager {
    private static final String FILE_NAME = "notificationIds.txt";
    private static FileManager instance;

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /** The stored ids, or an empty array when none are stored. */
    public String[] getDataFromFile(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            return new String[0];
        }
        try {
            String data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // An empty file counts as no ids, and split drops trailing empty strings, so "a\nb\n"
            // still reads as {"a", "b"}.
            return data.isEmpty() ? new String[0] : data.split("\n");
        } catch (IOException e) {
            Log.e("Corona", "Failed to read " + FILE_NAME, e);
            return new String[0];
        }
    }

    /** Replaces the stored ids. */
    public void writeDataIntoFile(String[] data, Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        try {
            // Joining with "\n" mirrors the split in getDataFromFile: {"a", "b"} is stored as
            // "a\nb", and an empty array leaves an empty file that reads back as no ids.
            Files.write(file.toPath(), String.join("\n", data).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("Corona", "Failed to write " + FILE_NAME, e);
        }
    }
}
