/*
 * Tests the rich notifications plugin under Robolectric. Scheduling from Lua sets an alarm whose
 * intent carries the options, and the returned id is the trigger time in milliseconds, which is
 * also stored through FileManager. Firing the alarm posts the notification, and cancelling removes
 * alarms and ids. Later tests cover the tap path, where a custom list on the activity's intent
 * becomes a Lua event, and the broadcast receiver's log line. Each test starts with data folders
 * of its own, so the stored ids start empty.
 */
package plugin.richNotifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import net.milaren.funfrench.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import plugin.LuaApp;
import plugin.library.FileManager;
import plugin.library.NotificationReceiver;

public class RichNotificationsTest extends LuaApp {
    private static final String REQUIRE = "notifications = require 'plugin.richNotifications'\n";
    /**
     * The sound and image are asset names, and custom is a table of string pairs that travels as a
     * flat list.
     */
    private static final String OPTIONS = "{title = 'Bonjour', message = 'Time for French', badge = 3, sound = 'notification_sound.wav',"
            + " imageURL = 'notification_image.png', custom = {lesson = 'colours'}}";

    private ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    @Test
    public void versionAndPermissionChannel() {
        // Notifications count as not allowed until askForPermission has created the channel that
        // the test then looks up.
        assertEquals("1.0.2 false", lua(REQUIRE + "return notifications.getVersion() .. ' ' .. tostring(notifications.areNotificationsAllowed())"));
        lua("notifications.askForPermission()");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("10001"));
        assertEquals("true", lua("return notifications.areNotificationsAllowed()"));
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals("false", lua("return notifications.areNotificationsAllowed()"));
    }

    @Test
    public void scheduleSetsAnAlarmWithTheOptionsAndStoresItsId() {
        long before = System.currentTimeMillis();
        String id = lua(REQUIRE + "return notifications.scheduleNotification(60, " + OPTIONS + ")");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The id is the trigger time in milliseconds, as text; with 60 seconds it lies between
        // before + 60000 and now + 60000.
        assertEquals(Long.parseLong(id), alarm.triggerAtTime);
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // custom = {lesson = 'colours'} arrives as the list [lesson, colours], key then value.
        assertEquals("Bonjour Time for French 3 notification_sound.wav notification_image.png [lesson, colours]",
                intent.getStringExtra("title") + " " + intent.getStringExtra("message") + " " + intent.getIntExtra("badge", 0) + " "
                        + intent.getStringExtra("sound") + " " + intent.getStringExtra("imageURL") + " " + intent.getStringArrayListExtra("custom"));
        assertArrayEquals(new String[]{id}, FileManager.getInstance().getDataFromFile(activity));
    }

    @Test
    public void scheduleTakesADateInGmtAndSkipsOptionsOfTheWrongType() {
        String id = lua(REQUIRE + "return notifications.scheduleNotification({year = 2030, month = 1, day = 2, hour = 3, min = 4, sec = 5}, {title = 5, message = 'Hi'})");
        GregorianCalendar expected = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        expected.clear();
        // month = 1 is January, which GregorianCalendar numbers 0.
        expected.set(2030, 0, 2, 3, 4, 5);
        // Comparing whole seconds leaves out the millisecond part of the id.
        assertEquals(expected.getTimeInMillis() / 1000, Long.parseLong(id) / 1000);
        Intent intent = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        // title = 5 is skipped because it is not a string and arrives as an empty string, so the
        // text starts with a space.
        assertEquals(" Hi", intent.getStringExtra("title") + " " + intent.getStringExtra("message"));
    }

    @Test
    public void numberKeysAreReadWithoutBreakingTheTraversal() {
        // The tables also hold array items, and custom is an array, so its keys 1 and 2 come out
        // as "1" and "2" ahead of their values; the test passes only if reading those number keys
        // leaves the rest of the traversal intact.
        lua(REQUIRE + "notifications.scheduleNotification({2030, year = 2030}, {'stray', custom = {'lesson', 'colours'}})");
        Intent intent = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(Arrays.asList("1", "lesson", "2", "colours"), intent.getStringArrayListExtra("custom"));
    }

    @Test
    public void wrongArgumentsScheduleNothing() {
        // No arguments, a string time, and a third argument each make the call return no values at
        // all, which select('#', ...) counts as 0.
        assertEquals("0 0 0", lua(REQUIRE + "return select('#', notifications.scheduleNotification()) .. ' '"
                + " .. select('#', notifications.scheduleNotification('soon', {})) .. ' ' .. select('#', notifications.scheduleNotification(5, {}, 1))"));
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, FileManager.getInstance().getDataFromFile(activity).length);
    }

    @Test
    public void firedAlarmPostsTheNotification() throws Exception {
        lua(REQUIRE + "notifications.askForPermission() notifications.scheduleNotification(1, " + OPTIONS + ")");
        // Sending the alarm's pending intent does what the alarm would do at its time, and idling
        // the main looper lets the broadcast be handled.
        alarms().getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Bonjour", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time for French", notification.extras.getString(Notification.EXTRA_TEXT));
        // The badge option becomes the notification's number.
        assertEquals(3, notification.number);
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // From Android 8 the channel's sound plays; the asset is copied into the cache all the same.
        File sound = new File(activity.getCacheDir(), "notification_sound.wav");
        try (InputStream asset = activity.getAssets().open("notification_sound.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(sound.toPath()));
        }
        // Tapping opens CoronaActivity with the same custom list, the input that the tap test
        // below passes in directly.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CoronaActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Arrays.asList("lesson", "colours"), tap.getStringArrayListExtra("custom"));
    }

    @Test
    public void cancelOneOrEveryStoredAlarm() {
        String first = lua(REQUIRE + "return notifications.scheduleNotification(60, {})");
        String second = lua("return notifications.scheduleNotification(120, {})");
        // An id cancels only the alarm stored under it, so the second alarm stays and is found by
        // its trigger time.
        lua("notifications.cancelNotification('" + first + "')");
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(Long.parseLong(second), alarms().getNextScheduledAlarm().triggerAtTime);
        // With no argument every stored alarm is cancelled, including the new one, and the file is
        // left with no ids.
        lua("notifications.scheduleNotification(180, {}) notifications.cancelNotification()");
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, FileManager.getInstance().getDataFromFile(activity).length);
    }

    @Test
    public void tappedNotificationSendsItsCustomDataOnResume() throws InterruptedException {
        lua(REQUIRE + "events = {} notifications.init(function(event) events[#events + 1] = event end)");
        app.pause();
        // The list alternates keys and values, so lesson, colours, level, 2 becomes {lesson =
        // 'colours', level = '2'}.
        app.newIntent(new Intent(activity, CoronaActivity.class)
                .putStringArrayListExtra("custom", new java.util.ArrayList<>(Arrays.asList("lesson", "colours", "level", "2"))));
        app.resume();
        assertTrue(waitFor("#events == 1"));
        assertEquals("richNotificationsEvent colours 2", lua("return events[1].name .. ' ' .. events[1].custom.lesson .. ' ' .. events[1].custom.level"));
        // A second resume sends nothing more, so the intent yields one event only.
        app.pause().resume();
        Thread.sleep(300);
        assertEquals("1", lua("return #events"));
    }

    @Test
    public void notificationReceiverLogsTheClickedValue() {
        ShadowLog.clear();
        // The receiver is expected to log the clicked extra under the richNotificationsPlugin tag.
        activity.sendBroadcast(new Intent(activity, NotificationReceiver.class).putExtra("clicked", "Notification Clicked"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("richNotificationsPlugin").stream()
                .anyMatch(log -> log.msg.equals("NotificationReceiver Value : Notification Clicked")));
    }
}
