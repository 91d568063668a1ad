/*
 * Sets corona.main only around building the activity, so the property does not carry over into
 * later runs. It then drives the main looper in 50 ms steps of both simulated and real time until
 * the looper has had no pending work for two seconds, and finally takes the activity through
 * pause, stop and destroy.
 */
package plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * The start: runs a Lua main script (-Dscript=path, default example/main.lua) as the app's
 * main.lua, keeps the main looper going until nothing was posted for two seconds, then exits.
 * Not named *Test, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class RunMain {
    @Test
    public void run() throws InterruptedException {
        System.setProperty("corona.main", System.getProperty("script", "example/main.lua"));
        ActivityController<CoronaActivity> app = Robolectric.buildActivity(CoronaActivity.class).setup();
        System.clearProperty("corona.main");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 2000) {
            if (!looper.isIdle()) {
                // Any pending work restarts the two-second quiet period.
                quietSince = System.currentTimeMillis();
            }
            looper.idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        app.pause().stop().destroy();
    }
}
