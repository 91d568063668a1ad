/*
 * Tests the webAuthSession plugin. init opens a login URL in a browser tab, and when the activity
 * comes back, the plugin calls the Lua listener once: with success and the redirect URL if the
 * redirect matches the callback scheme, or with an error if not. Events are flattened into strings
 * in the Lua global events, so one chunk can read all of them back. comeBack imitates leaving for
 * the browser and returning, and installBrowser gives the package manager an https viewer for the
 * fallback and canOpenUrl cases.
 */
package plugin.webAuthSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;

import plugin.LuaApp;

public class WebAuthSessionTest extends LuaApp {
    /**
     * Each event becomes 'success url isError errorStr'; tostring turns absent fields into nil, so
     * a whole event compares as one string.
     */
    private static final String INIT = "session = require 'plugin.webAuthSession'\n"
            + "events = {}\n"
            + "function listener(event) events[#events + 1] = tostring(event.success) .. ' ' .. tostring(event.url) .. ' ' .. tostring(event.isError) .. ' ' .. tostring(event.errorStr) end\n";
    /**
     * The callback is given as the bare scheme funfrench; the returned value is what init reports
     * about opening the URL.
     */
    private static final String OPEN = "return session.init('https://example.com/login', 'funfrench', false, listener)";

    /**
     * Registers an activity that takes https VIEW intents, so that package manager queries, and
     * startActivity with activity checks on, find a handler.
     */
    private void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * Pause, then the redirect as a new intent if there is one, then resume: the order in which
     * Android delivers an intent to a paused activity.
     */
    private void comeBack(String redirect) {
        app.pause();
        if (redirect != null) {
            app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        }
        app.resume();
    }

    @Test
    public void initOpensACustomTabAndReportsTheRedirect() {
        assertEquals("true", lua(INIT + OPEN));
        // The tab is an intent for the login URL aimed at the com.android.chrome package.
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/login", tab.getDataString());
        assertEquals("com.android.chrome", tab.getPackage());
        comeBack("funfrench://signed-in?code=42");
        assertEquals("1 true funfrench://signed-in?code=42 nil nil", lua("return #events .. ' ' .. events[1]"));
    }

    @Test
    public void comingBackWithoutTheRedirectFailsOnce() {
        // A redirect with another scheme is not taken as success. Together with the later bare
        // return it still gives only one failure event, so a session reports once.
        lua(INIT + OPEN);
        comeBack("otherapp://signed-in");
        comeBack(null);
        assertEquals("1 nil nil true Authentication Failed.", lua("return #events .. ' ' .. events[1]"));
    }

    @Test
    public void callbackSchemeMatching() {
        lua(INIT + "session.init('https://example.com', 'FunFrench://callback', false, listener)");
        comeBack("funfrench://callback?code=1");
        lua("session.init('https://example.com', nil, false, listener)");
        comeBack("anyapp://callback");
        assertEquals("2 true funfrench://callback?code=1 nil nil true anyapp://callback nil nil",
                lua("return #events .. ' ' .. events[1] .. ' ' .. events[2]"));
    }

    @Test
    public void withoutChromeAnyViewerOpensTheUrl() {
        // With activity checks on, starting an intent that no installed activity handles throws,
        // so init returns false. Once a browser exists, the fallback VIEW intent carries no
        // package.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("false", lua(INIT + OPEN));
        installBrowser();
        assertEquals("true", lua(OPEN));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertNull(view.getPackage());
        assertEquals("https://example.com/login", view.getDataString());
    }

    @Test
    public void wrongArgumentCountOpensNothing() {
        // select('#', ...) counts returned values: with zero and with five arguments, init returns
        // nothing at all, not false, and starts no activity.
        assertEquals("0 0", lua(INIT + "return select('#', session.init()) .. ' ' .. select('#', session.init('https://example.com', 'funfrench', false, listener, 1))"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void canOpenUrlAsksThePackageManager() {
        // With no https viewer installed canOpenUrl answers false; registering one makes it true.
        assertEquals("false", lua(INIT + "return session.canOpenUrl()"));
        installBrowser();
        assertEquals("true", lua("return session.canOpenUrl()"));
    }

    @Test
    public void cancelDropsThePendingSession() {
        // After cancel a bare return gives no event, whereas without cancel the same return gives
        // a failure.
        lua(INIT + OPEN);
        lua("session.cancel()");
        comeBack(null);
        assertEquals("0", lua("return #events"));
    }
}
