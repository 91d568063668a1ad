/*
 * Registers a Lua library whose functions schedule, cancel and query local notifications, and
 * passes data from a launching notification back to Lua. scheduleNotification turns a delay in
 * seconds or a GMT date table into an epoch time in milliseconds. It sets an RTC_WAKEUP alarm
 * whose broadcast carries the notification fields to AlarmReceiver, and appends that time to the
 * list FileManager keeps, so cancelNotification can rebuild matching PendingIntents from it. init
 * stores the Lua listener reference that pushListenerCallBack dispatches to. On start and resume,
 * pushCustomData reads the activity intent's custom extra and forwards it to that listener as a
 * table.
 */
package plugin.richNotifications;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import plugin.library.AlarmReceiver;
import plugin.library.FileManager;

/**
 * Serves both as the loader Corona calls through invoke and as a runtime listener registered in
 * its constructor, so one instance holds the listener reference for every library function.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	String TAG = "richNotificationsPlugin";
	private int fListener = -1;

	/**
	 * Registry reference to the Lua listener saved by init. It is -1 when init got a value that is
	 * not a listener, and it is reset to -1 on exit; before init runs it holds the int default of
	 * 0.
	 */
	int callbackListener;
	private static final int notificationId = 1;
	/**
	 * Name given to every event built here, and the event name init checks the listener against.
	 */
	private static final String EVENT_NAME = "richNotificationsEvent";
	/**
	 * askForPermission creates this channel and areNotificationsAllowed reads it back, so both
	 * must use the same id.
	 */
	public static final String NOTIFICATION_CHANNEL_ID = "10001";

	/**
	 * Returned by getVersion and printed by init.
	 */
	private static final String pluginVersion = "1.0.2";

	@SuppressWarnings("unused")
	public LuaLoader() {
		// Registering here makes onStarted, onResumed and onExiting run for this instance over the
		// runtime's life.
		CoronaEnvironment.addRuntimeListener(this);
	}

	@Override
	public int invoke(LuaState L) {
		// Each wrapper binds one Lua-visible name to the instance method of the same purpose, so
		// all of them share this object's fields.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
				new InitWrapper(),
				new AreNotificationsAllowedWrapper(),
				new GetVersionWrapper(),
				new AskForPermissionWrapper(),
				new ScheduleNotificationWrapper(),
				new CancelNotificationWrapper()
		};
		// The library name comes in as the first argument, and the single result returned is the
		// table register leaves on the stack.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {

	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
		// A cold start from a tapped notification brings its custom data in the activity's intent.
		pushCustomData();
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		// Checks again on resume. The extra is removed once sent, so resuming with the same intent
		// sends nothing.
		pushCustomData();
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {

	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Frees the registry slot held for the listener; -1 marks that no listener is held.
		CoronaLua.deleteRef(runtime.getLuaState(), callbackListener);
		callbackListener = -1;
	}

	// Dispatches event to Lua
	public void dispatchEvent(final String message){
		// The task runs later on the Lua thread, where the event is built with the text under
		// message. Any exception from dispatching is swallowed.
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				CoronaLua.newEvent( L, EVENT_NAME );
				L.pushString(message);
				L.setField(-2, "message");

				try {
					CoronaLua.dispatchEvent( L, fListener, 0 );
				}
				catch (Exception ignored) {
				}
			}
		});
	}

	//Notification Creation
	private void createNotificationChannel(Context context) {
		// Create the NotificationChannel, only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// Calling this again with the same id does not reset an importance the user has
			// changed on the channel.
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Default", importance);
			channel.setDescription("This is default channel");
			// Register the channel with the system
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}


	}

	// Sends the custom data of the launching notification to the Lua listener
	private void pushCustomData() {
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		if(coronaActivity != null) {
			Intent activityIntent = coronaActivity.getIntent();
			if(activityIntent != null) {
				// Expected in the alternating key and value order that pushListenerCallBack reads,
				// for example ["level","3"].
				final ArrayList<String> customData = activityIntent.getStringArrayListExtra("custom");
				if (customData != null && customData.size() != 0) {
					Log.w(TAG, "pushCustomData customData found : " + customData + " : " + customData.size());
					// Sent once: a later resume of the same intent finds no custom data.
					activityIntent.removeExtra("custom");
					// The Timer thread waits 100 ms and then hands the work to the Lua thread;
					// cancel ends that thread after its single run.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							pushListenerCallBack(customData);
							timer.cancel();
						}
					}, 100);
				}
			}
		} else {
			Log.d(TAG, "pushCustomData No Corona activity found : ");
		}
	}

	/**
	 * timeInMilliseconds is an absolute epoch time, the same value that is stored and returned as
	 * the notification id.
	 */
	public void scheduleAlarmNotification(long timeInMilliseconds, String title, String message, int badge, String sound, String imageURL, ArrayList custom) {
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		if(coronaActivity == null) {
			Log.e(TAG, "scheduleNotification CoronaActivity not found");
			return;
		}

		// These extras reach AlarmReceiver when the alarm fires; badge is sent as an int.
		Intent intent = new Intent(coronaActivity, AlarmReceiver.class);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("badge", badge);
		intent.putExtra("sound", sound);
		intent.putExtra("imageURL", imageURL);
		intent.putStringArrayListExtra("custom",custom);

		// The trigger time doubles as the request code, so the alarm can be cancelled later. An
		// intent already pending under that code takes this one's extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(coronaActivity,(int) timeInMilliseconds,  intent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) coronaActivity.getSystemService(Context.ALARM_SERVICE);

		// Clears any alarm already set under an equal PendingIntent, so scheduling the same time
		// twice keeps one alarm.
		alarmManager.cancel(pendingIntent);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMilliseconds);
		// RTC_WAKEUP reads the trigger as wall-clock epoch time and wakes the device when it
		// fires.
		int alarmType = AlarmManager.RTC_WAKEUP;
		// On API 19 and later, set() lets the system delay delivery somewhat to batch alarms.
		alarmManager.set(alarmType, calendar.getTimeInMillis(), pendingIntent);
	}

	/**
	 * Appends one id by copying the stored list into an array one entry longer, and keeps
	 * duplicates. For example, ["100","200"] plus "300" writes three entries.
	 */
	public void saveNotificationIdLocally(Context context,String notificationId) {
		String[] notificationIds =  FileManager.getInstance().getDataFromFile(context);
		String [] updatedList = new String[notificationIds.length+1];
		for(int index=0;index<updatedList.length;index++) {
			if(index<notificationIds.length) {
				updatedList[index] = notificationIds[index];
			}else{
				updatedList[index] = notificationId;
			}
		}
		FileManager.getInstance().writeDataIntoFile(updatedList,context);
	}

	/**
	 * An empty id cancels every stored alarm and empties the file. Any other id cancels only that
	 * alarm, and the file still lists it.
	 */
	public void cancelNotifications(Context context,String notificationId) {

		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		if(coronaActivity == null) {
			return;
		}
		if(notificationId == "") {
			String[] notificationIds = FileManager.getInstance().getDataFromFile(context);
			for (int index = 0; index < notificationIds.length; index++) {
				// The request code is rebuilt with the same long-to-int cast used when scheduling.
				// A bare AlarmReceiver intent still matches because extras take no part in
				// PendingIntent equality.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(coronaActivity, (int) Long.parseLong(notificationIds[index]), new Intent(coronaActivity, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
				AlarmManager alarmManager = (AlarmManager) coronaActivity.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
			}
			String[] empty = {};
			FileManager.getInstance().writeDataIntoFile(empty, context);
		}else{
			// Long.parseLong throws NumberFormatException for an id that is not a decimal number.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(coronaActivity, (int) Long.parseLong(notificationId), new Intent(coronaActivity, AlarmReceiver.class),  PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager = (AlarmManager)coronaActivity.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * Copies the list into an array before posting, then builds the custom table on the Lua thread
	 * and sends it to the init listener.
	 */
	private void pushListenerCallBack(final ArrayList<String> response) {
		final String[] customData = new String[response.size()];
		for(int index = 0;index < response.size();index++) {
			customData[index] = response.get(index).toString();
		}

		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				CoronaLua.newEvent( L, EVENT_NAME );
				L.newTable();
				// customData holds alternating keys and values
				for(int index = 0;index < customData.length/2;index++) {
					L.pushString(customData[2 *index + 1]);
					L.setField(-2, customData[2 *index]);
				}
				// The stack holds the event under the new table, so this stores the table in the
				// event as custom.
				L.setField(-2, "custom");

				try {
					// A failed dispatch is only logged; the data is not kept for a retry.
					CoronaLua.dispatchEvent(L, callbackListener, 0);
				}
				catch (Exception ex) {
					Log.w(TAG,"pushListenerCallBack Failed to send response back");
				}
			}
		});
	}


	/**
	 * Needs exactly one argument. A listener function or table is saved as a registry reference,
	 * and any other non-nil value sets -1.
	 */
	public int init(LuaState L) {
		System.out.println("richNotifications Version : "+ pluginVersion);
		int nargs = L.getTop();
		if (nargs < 1 || nargs > 1) {
			Log.e(TAG, "init Expected 1 arguments, got " + nargs);
			return 0;
		}

		// Get the listener (required)
		if (!L.isNoneOrNil(1)) {
			boolean validL = CoronaLua.isListener(L, 1, EVENT_NAME);
			callbackListener = validL? CoronaLua.newRef(L, 1): -1;
		}
		return 0;
	}

	/**
	 * Creates the notification channel. No runtime permission is requested here, and nothing is
	 * returned to Lua.
	 */
	public int askForPermission(LuaState L) {
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		if(coronaActivity!=null) {
			createNotificationChannel(coronaActivity);
		}
		return 0;
	}

	public int getVersion(LuaState L) {
		L.pushString(pluginVersion);
		return 1;
	}
	/**
	 * Takes a delay in seconds or a date table, then an optional options table. It returns the
	 * alarm time as a string, which is the id cancelNotification accepts.
	 */
	public int scheduleNotification(LuaState L) {

		int nargs = L.getTop();
		if (nargs < 1 || nargs > 2) {
			Log.e(TAG, "scheduleNotification Expected 1 or 2 arguments, got " + nargs);
			return 0;
		}

		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		if(coronaActivity == null) {
			Log.e(TAG, "scheduleNotification Corona Activity is null ");
			return 0;
		}
		// Check for time argument
		if (L.type(1) != LuaType.NUMBER) {
			if (L.type(1) != LuaType.TABLE) {
				Log.e(TAG, "time (number or table) expected, got " + L.typeName(1));
				return 0;
			} else {
				// If the time seems to be in table format, then we need to verify all the arguments given
				L.pushNil();
				while (L.next(1)) {
					// The key is read from a copy: converting a number key in place breaks next()
					L.pushValue(-2);
					String key = L.toString(-1);
					L.pop(1);
					switch (key) {
						case "year":
							if (L.type(-1) != LuaType.NUMBER)
								Log.e(TAG, "time.year (number) expected, got " + L.typeName(-1));
							break;
						case "month":
							if (L.type(-1) != LuaType.NUMBER)
								Log.e(TAG, "time.month (number) expected, got " + L.typeName(-1));
							break;
						case "day":
							if (L.type(-1) != LuaType.NUMBER)
								Log.e(TAG, "time.day (number) expected, got " + L.typeName(-1));
							break;
						case "hour":
							if (L.type(-1) != LuaType.NUMBER)
								Log.e(TAG, "time.hour (number) expected, got " + L.typeName(-1));
							break;
						case "min":
							if (L.type(-1) != LuaType.NUMBER)
								Log.e(TAG, "time.min (number) expected, got " + L.typeName(-1));
							break;
						case "sec":
							if (L.type(-1) != LuaType.NUMBER)
								Log.e(TAG, "time.sec (number) expected, got " + L.typeName(-1));
							break;
						default:
							Log.e(TAG, "Invalid option '" + key + "'");
							break;
					}
					// Remove value from stack, key is needed in the next loop
					L.pop(1);
				}
			}
		}

		String title = "";
		String message = "";
		String sound = "";
		String imageURL = "";
		// Filled with keys and values in alternating order, the layout pushListenerCallBack
		// expects.
		ArrayList<String> custom = new ArrayList<>();
		double badge = 0;
		// Check for optional options table
		if (!L.isNoneOrNil(2)) {
			if (L.type(2) != LuaType.TABLE) {
				Log.e(TAG, "options table expected, got " + L.typeName(2));
				return 0;
			} else {
				// Traverse through options table and verify arguments
				L.pushNil();
				while (L.next(2)) {
					L.pushValue(-2);
					String key = L.toString(-1);
					L.pop(1);
					switch (key) {
						case "title":

							if (L.type(-1) != LuaType.STRING)
								Log.e(TAG, "options.title (string or table) expected, got " + L.typeName(-1));
							else
								title = L.checkString(-1);
							break;
						case "message":
							if (L.type(-1) != LuaType.STRING){
								Log.e(TAG, "options.message (string or table) expected, got " + L.typeName(-1));
							}
							else{
								message = L.checkString(-1);
							}
							break;
						case "sound":
							if (L.type(-1) != LuaType.STRING) {
								Log.e(TAG, "options.sound (string) expected, got " + L.typeName(-1));
							}else{
								sound = L.checkString(-1);
							}
							break;
						case "imageURL":
							if (L.type(-1) != LuaType.STRING){
								Log.e(TAG, "options.imageURL (string) expected, got " + L.typeName(-1));
							} else{
								imageURL = L.checkString(-1);
							}
							break;
						case "badge":
							if (L.type(-1) != LuaType.NUMBER){
								Log.e(TAG, "options.badge (number) expected, got " + L.typeName(-1));
							}
							else{
								// Kept as a double and cast to int when scheduling, so 2.7 becomes
								// 2.
								badge = L.checkNumber(-1);
							}
							break;
						case "custom":
							if (L.type(-1) != LuaType.TABLE){
								Log.e(TAG, "options.custom (table) expected, got " + L.typeName(-1));
							} else{
								// After pushNil the custom table sits at -2, so next(-2) walks it.
								// When next finishes it pushes nothing, which leaves the custom
								// table on top for the outer pop.
								L.pushNil();
								while (L.next(-2)){
									L.pushValue(-2);
									String k = L.toString(-1);
									L.pop(1);
									// toString gives null for values that are neither strings nor
									// numbers, and that null is added as the value.
									String v = L.toString(-1);
									custom.add(k);
									custom.add(v);
									L.pop(1);
								}
							}
							break;
						default:
							Log.e(TAG, "Invalid option '" + key + "'");
							break;
					}
					// Remove value from stack, key is needed in the next loop
					L.pop(1);
				}
			}
		}

		long timeInMilliseconds = 0;
		// Get date and time
		if (L.isTable(1)) {
			// Create calender with the GMT timezone
			GregorianCalendar calendarTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

			// Get each date value and add to calender
			L.getField(1, "year");
			if (L.isNumber(-1)) calendarTime.set(Calendar.YEAR, L.toInteger(-1));
			L.pop(1);
			L.getField(1, "month"); // Also decrement month value since Java months start counting on 0
			if (L.isNumber(-1)) calendarTime.set(Calendar.MONTH, L.toInteger(-1) - 1);
			L.pop(1);
			L.getField(1, "day");
			if (L.isNumber(-1)) calendarTime.set(Calendar.DATE, L.toInteger(-1));
			L.pop(1);
			L.getField(1, "hour");
			if (L.isNumber(-1)) calendarTime.set(Calendar.HOUR_OF_DAY, L.toInteger(-1));
			L.pop(1);
			L.getField(1, "min");
			if (L.isNumber(-1)) calendarTime.set(Calendar.MINUTE, L.toInteger(-1));
			L.pop(1);
			L.getField(1, "sec");
			if (L.isNumber(-1)) calendarTime.set(Calendar.SECOND, L.toInteger(-1));
			L.pop(1);
			Log.w(TAG,"calendarTime.getTimeInMillis() : " + calendarTime.getTimeInMillis());
			// Time is already in milliseconds, give it to us
			timeInMilliseconds = calendarTime.getTimeInMillis();

		} else {
			if (L.type(1) == LuaType.NUMBER) {
				// Get delay time in seconds, convert to milliseconds
				double time = L.toNumber(1) * 1000;
				timeInMilliseconds = System.currentTimeMillis() + (long) time;
			}
		}


		// The same time serves as the alarm's request code, the stored id and the returned value,
		// which ties scheduling to cancelling.
		scheduleAlarmNotification(timeInMilliseconds,title,message,(int)badge,sound,imageURL,custom);
		saveNotificationIdLocally(coronaActivity.getApplicationContext(), Long.toString(timeInMilliseconds));
		L.pushString(Long.toString(timeInMilliseconds));
		return 1;
	}

	/**
	 * With no argument it cancels all stored alarms; with an id it cancels only that one.
	 */
	public int cancelNotification(LuaState L){
		int nargs = L.getTop();
		if (nargs > 1) {
			Log.e(TAG, "Expected 0 or 1 arguments, got " + nargs);
			return 0;
		}

		// Other types are only logged and still reach the cancel below, where toString also
		// converts a number.
		if(L.isNoneOrNil(1) || L.type(1) == LuaType.STRING) {
			//do nothing
		}else{
			Log.e(TAG, "notificationId (number) expected, got " + L.typeName(1));
		}
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		if(coronaActivity == null) {
			Log.e(TAG, "scheduleNotification Corona Activity is null ");
			return 0;
		}
		if(L.isNoneOrNil(1)) {
			cancelNotifications(coronaActivity, "");
		}else{
			String notificationId = L.toString(1);
			cancelNotifications(coronaActivity, notificationId);
		}
		return 0;
	}
	/**
	 * On API 26 and later, returns true only when app notifications are enabled and this plugin's
	 * channel exists with an importance other than NONE. It therefore returns false until
	 * askForPermission has created the channel. With no activity it returns nothing.
	 */
	public int areNotificationsAllowed(LuaState L){
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		if(coronaActivity == null) {
			Log.e(TAG, "areNotificationsAllowed Corona Activity is null ");
			return 0;
		}
		boolean areNotificationsEnabled = NotificationManagerCompat.from(coronaActivity).areNotificationsEnabled();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) coronaActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
			if(notificationChannel == null) {
				L.pushBoolean(false);
			}else {
				int channelImportance = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID).getImportance();
				if(!areNotificationsEnabled || channelImportance == NotificationManager.IMPORTANCE_NONE){
					L.pushBoolean(false);
				}else{
					L.pushBoolean(true);
				}
			}
		}else{
			L.pushBoolean(areNotificationsEnabled);
		}
		return 1;
	}

	/**
	 * Each wrapper below exposes one method to Lua under the name from getName and passes the Lua
	 * state through unchanged.
	 */
	@SuppressWarnings("unused")
	private class InitWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			return init(L);
		}

	}


	@SuppressWarnings("unused")
	private class AskForPermissionWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "askForPermission";
		}

		@Override
		public int invoke(LuaState L) {
			return askForPermission(L);
		}

	}

	@SuppressWarnings("unused")
	private class GetVersionWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getVersion";
		}

		@Override
		public int invoke(LuaState L) {
			return getVersion(L);
		}

	}

	@SuppressWarnings("unused")
	private class ScheduleNotificationWrapper implements NamedJavaFunction {


		@Override
		public String getName() {
			return "scheduleNotification";
		}

		@Override
		public int invoke(LuaState L) {
			return scheduleNotification(L);
		}



	}

	@SuppressWarnings("unused")
	private class AreNotificationsAllowedWrapper implements NamedJavaFunction {


		@Override
		public String getName() {
			return "areNotificationsAllowed";
		}

		@Override
		public int invoke(LuaState L) {
			return areNotificationsAllowed(L);
		}



	}

	/**
	 * Lua calls this as cancelNotification(id) with the string that scheduleNotification returned,
	 * or with no argument to cancel all.
	 */
	@SuppressWarnings("unused")
	private class CancelNotificationWrapper implements NamedJavaFunction {


		@Override
		public String getName() {
			return "cancelNotification";
		}

		@Override
		public int invoke(LuaState L) {
			return cancelNotification(L);
		}



	}

}
