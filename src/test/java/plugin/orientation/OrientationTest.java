/*
 * Drives the orientation plugin from Lua and checks both the orientation the activity is asked to
 * keep and the pluginorientationevent events that reach a Lua listener. Each test loads INIT,
 * whose listener records every event as one string of name, phase and state. Events arrive some
 * time after the call, so tests wait for them with waitFor, and they use a 300 ms sleep where they
 * check that no event came.
 */
package plugin.orientation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import plugin.LuaApp;

public class OrientationTest extends LuaApp {
    private static final String INIT = "orientation = require 'plugin.orientation'\n"
            + "events = {}\n"
            + "function listener(event) events[#events + 1] = event.name .. ' ' .. event.phase .. ' ' .. event.state end\n";

    @Test
    public void initLocksAndReportsTheOrientationLater() throws InterruptedException {
        lua(INIT + "orientation.init('landscapeLeft', listener)");
        // landscapeLeft maps to REVERSE_LANDSCAPE; the request is in place when init returns, but
        // the event is not yet sent.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("0", lua("return #events"));
        assertTrue(waitFor("events[1] == 'pluginorientationevent orientation_changed landscapeLeft'"));
        assertEquals("landscapeLeft", lua("return orientation.getOrientation()"));

        // A second init replaces the lock and sends another event.
        lua("orientation.init('portrait', listener)");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(waitFor("events[2] == 'pluginorientationevent orientation_changed portrait'"));
    }

    @Test
    public void anyOtherNameLocksNothingAndSendsNoEvent() throws InterruptedException {
        lua(INIT + "orientation.init('upsideDown', listener)");
        Thread.sleep(300);
        assertEquals("0", lua("return #events"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void setOrientationReportsOnlyAChange() throws InterruptedException {
        lua(INIT + "orientation.init('portrait', listener)");
        assertTrue(waitFor("#events == 1"));
        lua("orientation.setOrientation('landscapeRight')");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(waitFor("events[2] == 'pluginorientationevent orientation_changed landscapeRight'"));
        // Setting the orientation already in force sends no event, so the count stays at 2.
        lua("orientation.setOrientation('landscapeRight')");
        Thread.sleep(300);
        assertEquals("2 landscapeRight", lua("return #events .. ' ' .. orientation.getOrientation()"));
    }

    @Test
    public void sensorReadingsSwitchTheLandscapeSideOrKeepPortrait() {
        SensorManager sensors = activity.getApplicationContext().getSystemService(SensorManager.class);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // The accelerometer is registered before init, so the readings that tilt sends reach the
        // plugin.
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        lua(INIT + "orientation.init('landscapeRight', listener)");

        tilt(shadowSensors, -9.8f, 0f); // 90 degrees
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("landscapeLeft", lua("return orientation.getOrientation()"));
        tilt(shadowSensors, 9.8f, 0f); // 270 degrees
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("landscapeRight", lua("return orientation.getOrientation()"));
        tilt(shadowSensors, 7f, -7f); // 225 degrees: outside both bands
        // A reading outside both bands leaves the last landscape side in place.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        lua("orientation.setOrientation('portrait')");
        // Clearing the request first shows that the plugin asks for portrait again on the next
        // reading: with portrait chosen, a 90-degree tilt does not switch to landscape.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        tilt(shadowSensors, -9.8f, 0f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("portrait", lua("return orientation.getOrientation()"));
    }

    private static void tilt(ShadowSensorManager sensors, float x, float y) {
        // A fresh accelerometer object per reading is enough, because sendSensorEventToListeners
        // delivers the event to every registered listener.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, 0f}).build());
    }

    @Test
    public void anEventPendingAtSuspendIsSentOnResume() throws InterruptedException {
        lua(INIT + "orientation.init('portrait', listener)");
        // While the app is paused the event is held back, and resume delivers it.
        app.pause();
        Thread.sleep(300);
        assertEquals("0", lua("return #events"));
        app.resume();
        assertTrue(waitFor("events[1] == 'pluginorientationevent orientation_changed portrait'"));
    }

    @Test
    public void deviceDefaultOrientationFollowsTheConfiguration() {
        assertEquals(Configuration.ORIENTATION_PORTRAIT, LuaLoader.getDeviceDefaultOrientation(activity));
        // setQualifiers changes the configuration in place, and getDeviceDefaultOrientation then
        // reads the new value from the activity.
        RuntimeEnvironment.setQualifiers("land");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, LuaLoader.getDeviceDefaultOrientation(activity));
    }
}
