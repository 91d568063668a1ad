/*
 * Checks that show hands a file path or an asset name to another app through an ACTION_VIEW intent
 * with a content URI and a MIME type taken from the file's extension, and that reading the URI
 * back gives the original bytes. The read helper opens the intent's URI through the activity's
 * content resolver.
 */
package plugin.androidPreview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import plugin.LuaApp;

public class AndroidPreviewTest extends LuaApp {
    @Test
    public void showOpensAFileOrAnAssetForViewing() throws IOException {
        File file = new File(activity.getFilesDir(), "lesson.txt");
        Files.write(file.toPath(), "Bonjour".getBytes());
        lua("require('plugin.androidPreview').show('" + file.getAbsolutePath() + "')");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("text/plain", view.getType());
        assertArrayEquals("Bonjour".getBytes(), read(view));

        // A bare name with no path is taken from the app's assets, and the .png extension gives
        // image/png.
        lua("require('plugin.androidPreview').show('notification_image.png')");
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/png", view.getType());
        try (InputStream asset = activity.getAssets().open("notification_image.png")) {
            assertArrayEquals(asset.readAllBytes(), read(view));
        }
    }

    @Test
    public void withNoViewingAppShowOpensNothing() {
        // checkActivities(true) makes Robolectric throw when no activity can handle an intent;
        // show must not raise a Lua error in that case, so the first pcall result is true.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("true", lua("return (pcall(require('plugin.androidPreview').show, 'notification_image.png'))"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private byte[] read(Intent view) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            return in.readAllBytes();
        }
    }
}
