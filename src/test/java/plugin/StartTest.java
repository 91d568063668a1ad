/*
 * Checks the plugins as seen from Lua: require must return each plugin as the same table that is
 * set in _G.plugin and must expose the expected functions, and destroying the app must free the
 * listener references that the plugin calls stored.
 */
package plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends LuaApp {
    @Test
    public void requireGivesEachPluginWithItsFunctions() {
        // The expected text gives, for each plugin, its name and its function keys sorted and
        // comma-joined, with plugins separated by spaces, so a missing or extra function changes
        // it.
        assertEquals("androidPreview:show orientation:getOrientation,init,setOrientation"
                        + " richNotifications:areNotificationsAllowed,askForPermission,cancelNotification,getVersion,init,scheduleNotification"
                        + " textFieldAlert:show"
                        + " utilities:getMicPermissionState,getThermalState,isMicPermissionGranted,requestMicPermission,setAppIcon,shareFile,showMicPermissionInSettings,takeWebViewScreenShot"
                        + " webAuthSession:canOpenUrl,cancel,init",
                lua("local found = {}\n"
                        + "for _, name in ipairs({'androidPreview', 'orientation', 'richNotifications', 'textFieldAlert', 'utilities', 'webAuthSession'}) do\n"
                        + "  local plugin, names = require('plugin.' .. name), {}\n"
                        + "  assert(plugin == _G.plugin[name])\n"
                        + "  for key, value in pairs(plugin) do if type(value) == 'function' then names[#names + 1] = key end end\n"
                        + "  table.sort(names)\n"
                        + "  found[#found + 1] = name .. ':' .. table.concat(names, ',')\n"
                        + "end\n"
                        + "return table.concat(found, ' ')"));
        app.pause().stop().destroy();
    }

    @Test
    public void exitReleasesTheListenerReferences() {
        lua("function listener() end\n"
                + "require('plugin.orientation').init('portrait', listener)\n"
                + "require('plugin.richNotifications').init(listener)\n"
                + "require('plugin.webAuthSession').init('https://example.com', 'funfrench', false, listener)\n"
                + "require('plugin.utilities').requestMicPermission({listener = listener})");
        // There is one registry entry per call that took the listener, even though the same
        // function was passed all four times.
        assertEquals(4, L.registry.size());
        app.pause().stop().destroy();
        assertEquals(0, L.registry.size());
    }
}
