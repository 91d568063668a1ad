/*
 * Locks a Corona app's Android activity to portrait or to one of the two landscapes when Lua asks,
 * and reports the chosen orientation back to a Lua listener. Lua calls init or setOrientation,
 * which record the lock in currentOrientation, request the matching screen orientation and store
 * the name in lastOrientation. A sensor listener created in the constructor keeps re-requesting
 * that lock as the device turns, switching between the two landscapes while a landscape lock
 * holds. Reports wait on a 100 ms timer and then go through the runtime task dispatcher, so the
 * event reaches Lua on the runtime's thread; a report still pending at suspension is sent again on
 * resume.
 */
package plugin.orientation;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.OrientationEventListener;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Timer;
import java.util.TimerTask;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    /**
     * Event name used both to build the dispatched event and to check that the listener passed to
     * init accepts it.
     */
    private static final String EVENT_NAME = "pluginorientationevent";
    /**
     * Holds the only pending report timer; non-null means a report is scheduled and has not yet
     * been sent.
     */
    private Timer delayTimer;
    // Locked orientation: 0 = portrait, 1 = landscapeLeft, 2 = landscapeRight, -1 = not set
    int currentOrientation = -1;
    /**
     * Set on suspend when a report was still pending, so that onResumed sends it again.
     */
    private boolean isResponseCallbackInProcess = false;
    /**
     * Name last applied or reported; it becomes the event's state field and is what getOrientation
     * returns.
     */
    String lastOrientation = "";

    /**
     * Lua registry reference to the listener; -1 means none is stored, so no event is dispatched.
     */
    private int fListener = -1;

    OrientationEventListener orientationEventListener;

    public LuaLoader() {

        CoronaEnvironment.addRuntimeListener(this);
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if(activity==null){
            System.out.println("Null Activity : Skipping listener");
            return;
        }
        // Sensor angles arrive in degrees; readings between 80 and 100 request reverse landscape,
        // readings between 260 and 280 request landscape, and other angles leave the request
        // unchanged.
        orientationEventListener= new OrientationEventListener(activity.getApplicationContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Under either landscape lock the inner tests decide the outcome, so a reading of
                // 90 under lock 2 still switches to landscapeLeft; lastOrientation changes here
                // without any event being sent.
                if (currentOrientation == 1
                        || currentOrientation == 2
                        && ((orientation > 80 && orientation < 100) || (orientation > 260 && orientation < 280))) {

                    if (orientation > 80 && orientation < 100) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        Log.v("reverse orientation", "" + orientation);
                        lastOrientation = "landscapeLeft";
                    } else if (orientation > 260 && orientation < 280) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        Log.v("orientation  >260 < 280", "" + orientation);
                        lastOrientation = "landscapeRight";
                    }
                } else if (currentOrientation == 0) {
                    // Under a portrait lock, every sensor reading requests portrait again.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    lastOrientation = "portrait";
                }
            }
        };
        // On devices without a usable orientation sensor the listener stays off, and only the
        // calls from Lua set the orientation.
        if(orientationEventListener.canDetectOrientation()){
            orientationEventListener.enable();
        }
    }

    /**
     * Reports landscape when no activity exists; otherwise it reports landscape only if the given
     * context's configuration says so, and portrait for every other configuration value.
     */
    public static int getDeviceDefaultOrientation(Context context) {
        Configuration config = context.getResources().getConfiguration();
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if(activity==null){
            System.out.println("Null Activity : Sending Default Orientation");
            return Configuration.ORIENTATION_LANDSCAPE;
        }

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new setOrientationWrapper(),
                new getOrientationWrapper(),
                new InitWrapper(),
        };
        // Argument 1 is the library name passed in by require; the three functions are registered
        // under it, and the single returned value is the one register leaves on the stack.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);
        return 1;

    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {

    }

    @Override
    public void onStarted(CoronaRuntime runtime) {

    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {

        // A non-null timer at this point means the delayed report has not fired yet.
        if (delayTimer != null) {
            isResponseCallbackInProcess = true;
        }
        cancelTimer();
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
        // The report sent here carries the current lastOrientation, not the value that was pending
        // at suspension.
        if (isResponseCallbackInProcess) {
            sendOrientationCallback();
            isResponseCallbackInProcess = false;
        }
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Releases the listener reference while the Lua state still exists, and stops the sensor
        // so it no longer changes the activity's orientation.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener );
        fListener = -1;
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }

    /**
     * Called from the timer's thread; the work is handed to the runtime dispatcher so that the Lua
     * state is touched only inside executeUsing. Without an activity the event is dropped.
     */
    public void dispatchEvent(final String message) {
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if(activity!=null){

            activity.getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    LuaState L = runtime.getLuaState();

                    if (L == null) {
                        System.out.println("LuaState is null, cannot dispatch event.");
                        return;
                    }
                    if (message == null) {
                        System.out.println("message is null, cannot dispatch event.");
                        return;
                    }

                    // The new event table sits at the top of the stack, so each setField with
                    // index -2 stores the string just pushed into that table.
                    CoronaLua.newEvent( L, EVENT_NAME );

                    L.pushString("orientation_changed");
                    L.setField(-2, "phase");
                    L.pushString(message);
                    L.setField(-2, "state");

                    try {
                        // The event table is built even when no listener exists; only the dispatch
                        // itself is skipped.
                        if ( fListener != -1 )
                        {
                            CoronaLua.dispatchEvent(L, fListener, 0 );
                        }
                    }
                    catch (Exception e){
                        Log.w("Corona", "plugin.orientation: the listener failed", e);
                    }
                }
            } );

        }

    }

    public int init(LuaState L) {

        Log.e("Corona", "plugin.orientation Version : 1.1.7");

        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if(activity==null){
            System.out.println("Null Activity :  Skip orientation");
            return 0;
        }

        // Argument 2 is optional and is stored only when it is a listener for this event name,
        // releasing the one stored before.
        if (CoronaLua.isListener(L, 2, EVENT_NAME)) {
            CoronaLua.deleteRef(L, fListener);
            fListener = CoronaLua.newRef(L, 2);
        }

        // Argument 1 is required. Any string containing one of the three names is accepted, and
        // the names are checked in the order portrait, landscapeLeft, landscapeRight, so
        // "portrait-landscapeLeft" locks portrait.
        String orientation = L.checkString(1);

        if (orientation == null) {
            orientation = "portrait";
        }

        if ((orientation.contains("portrait"))
                || (orientation.contains("landscapeLeft"))
                || (orientation.contains("landscapeRight"))) {

            if (orientation.contains("portrait")) {
                currentOrientation = 0;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation.contains("landscapeLeft")) {
                currentOrientation = 1;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else if (orientation.contains("landscapeRight")) {
                currentOrientation = 2;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

        }else{
            System.out.println("invalid orientation : "+orientation);
            return 0;
        }
        // Unlike setOrientation, init stores the argument exactly as given and always schedules a
        // report, even when the orientation is unchanged.
        lastOrientation = orientation;
        sendOrientationCallback();
        return 0;
    }

    private class InitWrapper implements NamedJavaFunction{

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            return init(L);
        }
    }

    /**
     * Cancelling stops the timer thread and its pending task; clearing the field then marks that
     * no report is pending.
     */
    private void cancelTimer() {
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer.purge();
            delayTimer = null;
        }
    }

    private void sendOrientationCallback() {
        // Only the newest request is reported: a second call within 100 ms cancels the first, so
        // quick calls produce one event carrying the latest lastOrientation.
        cancelTimer();
        final Timer timer = new Timer();
        delayTimer = timer;
        delayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (lastOrientation != null) {
                    dispatchEvent(lastOrientation);
                } else {
                    Log.e("Corona", "lastOrientation is null, skipping dispatchEvent.");
                }
                // Clearing the timer after it fires keeps onSuspended from treating a finished
                // dispatch as pending; a timer scheduled since then is left running.
                if (delayTimer == timer) {
                    cancelTimer();
                }
            }
        }, 100);
    }

    public int setOrientation(LuaState L){
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if(activity==null){
            System.out.println("Null Activity :  Skip orientation");
            return 0;
        }
        String orientation = L.checkString(1);
        if (orientation == null) {
            orientation = "portrait";
        }

        if ((orientation.contains("portrait"))
                || (orientation.contains("landscapeLeft"))
                || (orientation.contains("landscapeRight"))) {


            if (orientation.contains("portrait")) {
                currentOrientation = 0;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation.contains("landscapeLeft")) {
                currentOrientation = 1;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else if (orientation.contains("landscapeRight")) {
                currentOrientation = 2;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

        }else{
            System.out.println("invalid orientation : "+orientation);
            return 0;
        }
        // Reports only a change, tested by substring rather than equality: with lastOrientation
        // set to "portrait", a call with "landscapeLeft" stores it and schedules an event, while a
        // repeated "portrait" sends nothing.
        if(!orientation.contains(lastOrientation)){
            lastOrientation = orientation;
            sendOrientationCallback();
        }
        return 0;

    }

    public int getOrientation(LuaState L){
        // Returns the stored name, which the sensor listener may have switched to the other
        // landscape without sending any event.
        L.pushString(lastOrientation);
        return 1;

    }

    /**
     * Binds setOrientation to its Lua name; like the other wrappers, it calls back into this
     * loader, so all of them share its fields.
     */
    private class setOrientationWrapper implements NamedJavaFunction{

        @Override
        public String getName() {
            return "setOrientation";
        }

        @Override
        public int invoke(LuaState L) {
            return setOrientation(L);
        }
    }

    private class getOrientationWrapper implements NamedJavaFunction{

        @Override
        public String getName() {
            return "getOrientation";
        }

        @Override
        public int invoke(LuaState L) {
            return getOrientation(L);
        }
    }
}
