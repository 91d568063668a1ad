/*
 * Drives the utilities plugin's Lua functions inside a Robolectric activity and checks what each
 * leaves behind on the Android side: share intents with readable content URIs, microphone
 * permission states and requests, the enabled launcher entry, a screenshot file, the thermal
 * headroom and the checking of table arguments. Each test's first chunk loads the module through
 * REQUIRE, and later chunks in the same test reuse the global utilities, so the chunks of one test
 * share one Lua state. Robolectric shadows record started activities and permission requests; the
 * tests take these off and answer them by hand.
 */
package plugin.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import plugin.LuaApp;

public class UtilitiesTest extends LuaApp {
    private static final String REQUIRE = "utilities = require 'plugin.utilities'\n";

    @Test
    public void shareFileSendsAReadableContentUri() throws Exception {
        // shareFile with no baseDir is expected to read from the files folder, and with
        // system.CachesDirectory from the cache folder; the two different contents tell the shares
        // apart.
        Files.write(new File(activity.getFilesDir(), "hello.txt").toPath(), "Bonjour".getBytes());
        Files.write(new File(activity.getCacheDir(), "cached.txt").toPath(), "Salut".getBytes());
        lua(REQUIRE + "utilities.shareFile({filename = 'hello.txt'})\n"
                + "utilities.shareFile({filename = 'cached.txt', baseDir = system.CachesDirectory})");
        // The expected texts run opposite to the call order: the cached file, shared second, is
        // the first intent taken off Robolectric's record of started activities.
        for (String text : new String[]{"Salut", "Bonjour"}) {
            Intent share = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            // The receiving app can open the URI only if the intent grants read permission, so a
            // missing flag fails here even when the file itself is served.
            assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("net.milaren.funfrench.fileprovider", uri.getAuthority());
            // Reading through the content resolver goes through the registered provider, so the
            // bytes read back prove that the URI resolves to the file that was written.
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                assertEquals(text, new String(in.readAllBytes()));
            }
        }
    }

    @Test
    public void micPermissionStates() {
        // Before any request the state reads as undetermined; making a request, even one that is
        // never answered, turns it to denied.
        assertEquals("false undetermined", lua(REQUIRE + "return tostring(utilities.isMicPermissionGranted()) .. ' ' .. utilities.getMicPermissionState()"));
        lua("utilities.requestMicPermission({listener = function() end})");
        assertEquals("false denied", lua("return tostring(utilities.isMicPermissionGranted()) .. ' ' .. utilities.getMicPermissionState()"));
        // Granting through the shadow changes what the system reports with no new request, and the
        // state must follow that answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("true granted", lua("return tostring(utilities.isMicPermissionGranted()) .. ' ' .. utilities.getMicPermissionState()"));
    }

    @Test
    public void requestMicPermissionReportsTheAnswer() {
        // Each listener call appends one string, so the final table.concat shows both how many
        // events arrived and their order.
        lua(REQUIRE + "events = {}\n"
                + "utilities.requestMicPermission({listener = function(event) events[#events + 1] = event.name .. ' ' .. event.phase .. ' ' .. event.state end})");
        // The test plays the system's part: it takes the recorded request and feeds a result back
        // through onRequestPermissionsResult with the same request code, which the activity routes
        // to the handler registered under that code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The first answer is denied, giving 'utilities permissionRequested denied'; the second
        // request is made after the grant and answered granted, and its listener records only the
        // state.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        lua("utilities.requestMicPermission({listener = function(event) events[#events + 1] = event.state end})");
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        lua("utilities.requestMicPermission({})"); // no listener: nothing to tell
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Two entries and not three show that a request made without a listener reports nothing.
        assertEquals("utilities permissionRequested denied, granted", lua("return table.concat(events, ', ')"));
    }

    @Test
    public void showMicPermissionInSettingsOpensTheAppDetails() {
        lua(REQUIRE + "utilities.showMicPermissionInSettings()");
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The details screen is reached with this action and a package: URI that names this app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:net.milaren.funfrench", settings.getDataString());
    }

    @Test
    public void setAppIconSwitchesTheLauncherEntry() {
        // Icon names map by their number: alternative_icon_3 enables AlternativeActivityAlias3 and
        // alternative_icon_10 enables alias 10, while an unknown name or no name at all leaves
        // CoronaActivity as the only launcher entry, even right after an alias was on.
        lua(REQUIRE + "utilities.setAppIcon('alternative_icon_3')");
        assertEquals("enabled: AlternativeActivityAlias3", enabled());
        lua("utilities.setAppIcon('alternative_icon_10')");
        assertEquals("enabled: AlternativeActivityAlias10", enabled());
        lua("utilities.setAppIcon('no_such_icon')");
        assertEquals("enabled: CoronaActivity", enabled());
        lua("utilities.setAppIcon('alternative_icon_1') utilities.setAppIcon()");
        assertEquals("enabled: CoronaActivity", enabled());
    }

    @Test
    public void setAppIconKeepsOneLauncherEntryOnRepeatsAndRestarts() {
        // Clearing package.loaded makes require build a new LuaLoader through the runtime's
        // searcher. A switch must then still leave a single entry when the alias it replaces was
        // enabled by the earlier loader, and repeating the same icon must not add a second one.
        String restart = "package.loaded['plugin.utilities'] = nil utilities = require 'plugin.utilities'\n"; // a new LuaLoader
        lua(REQUIRE + "utilities.setAppIcon('alternative_icon_3') utilities.setAppIcon('alternative_icon_3')");
        assertEquals("enabled: AlternativeActivityAlias3", enabled());
        lua(restart + "utilities.setAppIcon('alternative_icon_5')");
        assertEquals("enabled: AlternativeActivityAlias5", enabled());
        lua(restart + "utilities.setAppIcon()");
        assertEquals("enabled: CoronaActivity", enabled());
    }

    /**
     * Lists every launcher entry that is on, so an assertion that names one entry also proves that
     * all the others are off. An alias counts only when it is explicitly enabled, while
     * CoronaActivity also counts in its default state, as it is before any switch. For example,
     * after switching to alias 3 with CoronaActivity disabled, the result is 'enabled:
     * AlternativeActivityAlias3'; with both on, it would name both and fail.
     */
    private String enabled() {
        PackageManager pm = activity.getPackageManager();
        StringBuilder names = new StringBuilder("enabled:");
        // Index 0 means CoronaActivity and 1 to 10 the aliases; the assertions compare only the
        // short name after the last dot.
        for (int i = 0; i <= 10; i++) {
            String name = i == 0 ? "com.ansca.corona.CoronaActivity" : "net.milaren.funfrench.AlternativeActivityAlias" + i;
            int state = pm.getComponentEnabledSetting(new ComponentName(activity, name));
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && i == 0) {
                names.append(' ').append(name.substring(name.lastIndexOf('.') + 1));
            }
        }
        return names.toString();
    }

    @Test
    public void takeWebViewScreenShotWritesAPngOfTheRegion() {
        // The region is 160 by 240 pixels (xMax - xMin by yMax - yMin), and the decoded PNG must
        // have exactly those sides.
        lua(REQUIRE + "utilities.takeWebViewScreenShot({xMin = 0, xMax = 160, yMin = 0, yMax = 240, filename = 'shot.png', baseDir = system.DocumentsDirectory})");
        Bitmap shot = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "shot.png").getPath());
        assertEquals(160, shot.getWidth());
        assertEquals(240, shot.getHeight());
    }

    @Test
    public void getThermalStateGivesTheReportedHeadroom() {
        // Java writes a NaN headroom as NaN, while LuaJ's tostring gives nan, so lowercasing lets
        // the two compare; a plain fraction such as 0.5 reads the same in both.
        float headroom = activity.getSystemService(PowerManager.class).getThermalHeadroom(0);
        assertEquals(String.valueOf(headroom).toLowerCase(), lua(REQUIRE + "return utilities.getThermalState()"));
    }

    @Test
    public void tableArgumentsAreCheckedByTypeAndCount() {
        // match keeps only the text from 'utilities:' on, dropping any location prefix in front of
        // the message. A second argument is refused even though shareFile reads only one.
        assertEquals("false utilities: expected 1 argument(s), got 2",
                lua(REQUIRE + "local ok, message = pcall(utilities.shareFile, {filename = 'a.txt'}, 2)\n"
                        + "return tostring(ok) .. ' ' .. message:match('utilities: .*')"));
        // 42 is refused even though the stub's LuaState.toString would turn a number into a
        // string, so the field's type has to be checked and not merely converted.
        assertEquals("false utilities: filename (string) expected",
                lua("local ok, message = pcall(utilities.shareFile, {filename = 42})\n"
                        + "return tostring(ok) .. ' ' .. message:match('utilities: .*')"));
        // Other fields are read leniently: a non-number xMin counts as 0, which gives the 10-pixel
        // width, and the string 'documents' selects the files folder, as the file found there
        // shows.
        lua("utilities.takeWebViewScreenShot({xMin = 'left', xMax = 10, yMin = 0, yMax = 10, filename = 'typed.png', baseDir = 'documents'})");
        Bitmap shot = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "typed.png").getPath());
        assertEquals(10, shot.getWidth());
    }
}
