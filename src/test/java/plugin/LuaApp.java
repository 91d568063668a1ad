/*
 * Base class for Lua-driven tests: before each test it builds and starts a CoronaActivity under
 * Robolectric, and lua() runs a chunk in that activity's Lua runtime and returns the result as
 * text. waitFor repeats lua() for conditions that turn true only after work posted by the plugins
 * has run. Subclasses can use L only after at least one lua() call, since only lua() sets it.
 */
package plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

/** Starts the app under Robolectric and runs Lua chunks in it, as main.lua would. */
@RunWith(RobolectricTestRunner.class)
public abstract class LuaApp {
    protected ActivityController<CoronaActivity> app;
    protected CoronaActivity activity;
    protected LuaState L;

    @Before
    public void startApp() throws ReflectiveOperationException {
        // Each test has data folders of its own; FileProvider would keep those of an earlier test.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        app = Robolectric.buildActivity(CoronaActivity.class).setup();
        activity = app.get();
    }

    /** Runs the chunk where Lua runs, after what is already posted; returns its result as text. */
    protected String lua(String chunk) {
        final String[] result = new String[1];
        // Running what is already queued first lets earlier posted plugin work finish before the
        // chunk.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getRuntimeTaskDispatcher().send(runtime -> {
            L = runtime.getLuaState();
            L.load(chunk, "=test");
            L.call(0, 1);
            result[0] = L.value(-1).tojstring();
            L.pop(1);
        });
        // Idling again runs the posted task, which fills result[0]; the one-element array is
        // needed because the lambda cannot assign a local.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /** Waits up to two seconds for a Lua condition, running what is posted meanwhile. */
    protected boolean waitFor(String condition) throws InterruptedException {
        // 100 tries with 20 ms sleeps give about two seconds, plus the time the lua() calls
        // themselves take.
        for (int i = 0; i < 100; i++) {
            if (lua("return " + condition).equals("true")) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
