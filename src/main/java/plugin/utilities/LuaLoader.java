/*
 * Exposes a Lua library of Android device helpers: sharing a file, reading and requesting the
 * microphone permission, opening the app's system settings page, switching the launcher icon
 * between activity aliases, saving a screenshot of a web view region and reading thermal headroom.
 * invoke() registers one NamedJavaFunction wrapper per function, and each wrapper forwards to a
 * private method of this instance that reads its arguments from the Lua stack. Two pieces of
 * instance state are shared across calls: lua_listener, the registry reference that receives the
 * asynchronous permission result, and currentActiveActivityName, the alias this instance believes
 * is enabled. Table-style arguments are parsed through LuaUtils schemes, and paths are resolved
 * through Utils against a base directory pointer.
 */
package plugin.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.permissions.PermissionState;
import com.ansca.corona.permissions.PermissionsServices;
import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import plugin.library.DeviceUtils;
import plugin.library.ScreenShotHelper;

/**
 * Implements the Lua interface for a Corona runtime task.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * Manifest permission name used for every microphone query and request below.
     */
    private static final String RECORD_AUDIO_PERMISSION = "android.permission.RECORD_AUDIO";

    /**
     * Registry reference of the listener given to requestMicPermission; -1 means none, and each
     * new request deletes the previous reference before storing its own.
     */
    private int lua_listener = -1;
    private static final String VERSION = "2.0.2";

    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Maps the Lua-facing icon names to alias class suffixes; the package name is prepended before
     * use, so "alternative_icon_3" becomes the package name followed by
     * ".AlternativeActivityAlias3".
     */
    private static HashMap<String, String> alternativeIconActivities;

    static {
        alternativeIconActivities = new HashMap<>();
        alternativeIconActivities.put("alternative_icon_1", ".AlternativeActivityAlias1");
        alternativeIconActivities.put("alternative_icon_2", ".AlternativeActivityAlias2");
        alternativeIconActivities.put("alternative_icon_3", ".AlternativeActivityAlias3");
        alternativeIconActivities.put("alternative_icon_4", ".AlternativeActivityAlias4");
        alternativeIconActivities.put("alternative_icon_5", ".AlternativeActivityAlias5");
        alternativeIconActivities.put("alternative_icon_6", ".AlternativeActivityAlias6");
        alternativeIconActivities.put("alternative_icon_7", ".AlternativeActivityAlias7");
        alternativeIconActivities.put("alternative_icon_8", ".AlternativeActivityAlias8");
        alternativeIconActivities.put("alternative_icon_9", ".AlternativeActivityAlias9");
        alternativeIconActivities.put("alternative_icon_10", ".AlternativeActivityAlias10");
    }

    /**
     * Both branches return the alias suffix or null; an empty string or an unrecognised name
     * yields null, which setAppIcon treats as a request for the original icon.
     */
    public static String getAlternativeIconActivity(String alternativeIconTextName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getOrDefault only exists from API level 24, hence the version check and the
            // containsKey fallback below.
            return alternativeIconActivities.getOrDefault(alternativeIconTextName , null);
        }
        return alternativeIconActivities.containsKey(alternativeIconTextName) ? alternativeIconActivities.get(alternativeIconTextName) : null;
    }

    /**
     * Called when this class is required in from Lua.
     *
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     * <p>
     * Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {
//      register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]
                {
                      new ShareFile()
                    , new IsMicPermissionGrantedWrapper()
                    , new GetMicPermissionStateWrapper()
                    , new RequestMicPermissionWrapper()
                    , new ShowMicPermissionInSettingsWrapper()
                    , new setAppIconWrapper()
                    , new takeWebViewScreenShotWrapper()
                    , new getThermalStateWrapper()
                };

//      register this plugin under the name passed to require()
        String libName = L.toString(1);
        // register leaves the library table on the stack, and that table is what the return value
        // of 1 hands to require().
        L.register(libName, luaFunctions);

        // Utils receives the Lua state and the library name once per require, before any wrapped
        // function can run.
        Utils.getDirPointers(L);
        Utils.setTag(libName);

        Log.w("Corona", "utilities Plugin version " + VERSION);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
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
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    /**
     * Releases the Lua listener reference when the runtime exits.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
        LuaState L = runtime.getLuaState();
        // Runs on shutdown so the permission listener does not stay pinned in the registry.
        CoronaLua.deleteRef(L, lua_listener);
    }

    /**
     * Implements shareFile() in Lua.
     *
     * @param L Pointer to the Lua state. Needed to retrieve the Lua function's parameters and to return values back into Lua.
     * @return The number of values returned to Lua (zero).
     */
    private int share_file(LuaState L) {
        // A non-table first argument makes the call do nothing and return 0.
        if (L.isTable(1)) {
            Utils.checkArgCount(L, 1);
            //		set up the scheme
            LuaUtils.Scheme scheme = new LuaUtils.Scheme()
                    .string("filename")
                    .lightuserdata("baseDir");

            //		get the settings
            LuaUtils.Table settings = new LuaUtils.Table(L, 1).parse(scheme);


            // filename is mandatory, while baseDir falls back to the documents directory pointer
            // when it is omitted.
            String filename = settings.getStringNotNull("filename");
            Long baseDirPointer = settings.getLightuserdata("baseDir", LuaUtils.Dirs.documentsDirectoryPointer);

            //Resolve the filepath
            String fullpath = Utils.pathForFile(L, filename, baseDirPointer);

            Log.e("Corona", "filename : " + settings.getStringNotNull("filename"));
            Log.e("Corona", "baseDir 1 : " + settings.getLightuserdata("baseDir"));
            Log.e("Corona", "baseDir : " + settings.getLightuserdata("baseDir", LuaUtils.Dirs.documentsDirectoryPointer));
            Log.e("Corona", "path : " + fullpath);

            File imagePath = new File(fullpath);
            Log.d("Corona", "File path: " + imagePath.getAbsolutePath());
            Context context = CoronaEnvironment.getApplicationContext();

            // The authority is derived from the package name, so a FileProvider with this exact
            // authority has to be declared for the app; getUriForFile throws if the file lies
            // outside the provider's configured paths.
            String PROVIDER = context.getPackageName() + ".fileprovider";
            Log.e("Corona", "fileprovider : " + PROVIDER);
            Uri contentUri = FileProvider.getUriForFile(context, PROVIDER, imagePath);
            Log.e("Corona", "path : " + fullpath);
            Log.e("Corona", "uri : " + contentUri);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The wildcard MIME type lets any app that accepts shared streams appear in the
            // chooser.
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Grants the receiving app read access to the content URI, which it could not open
            // otherwise.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The intent is started from the application context rather than an activity, which
            // Android only allows with a new task flag.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(shareIntent);
        }
        return 0;
    }

    private class ShareFile implements NamedJavaFunction {
        @Override
        public String getName() {
            return "shareFile";
        }

        @Override
        public int invoke(LuaState L) {
            return share_file(L);
        }
    }

    /**
     * Any state other than GRANTED, including undetermined ones, yields false.
     */
    private int is_mic_permission_granted(LuaState L) {
        PermissionsServices services = new PermissionsServices(CoronaEnvironment.getApplicationContext());
        PermissionState permissionState = services.getPermissionStateFor(RECORD_AUDIO_PERMISSION);
        switch (permissionState) {
            case GRANTED:
                L.pushBoolean(true);
                break;
            default:
                L.pushBoolean(false);
                break;
        }
        return 1;
    }

    private class IsMicPermissionGrantedWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "isMicPermissionGranted";
        }

        @Override
        public int invoke(LuaState L) {
            return is_mic_permission_granted(L);
        }
    }

    /**
     * Returns one of "granted", "denied", "undetermined" or "unknown". A denial the system will
     * not prompt for again reports "denied", while a denial that can still be asked reports
     * "undetermined".
     */
    private int get_mic_permission_state(LuaState L) {
        PermissionsServices services = new PermissionsServices(CoronaEnvironment.getApplicationContext());
        PermissionState currentState = services.getPermissionStateFor(RECORD_AUDIO_PERMISSION);
        switch (currentState) {
            case GRANTED:
                L.pushString("granted");
                break;
            case DENIED:
                boolean neverAskAgain = services.shouldNeverAskAgain(RECORD_AUDIO_PERMISSION);
                if (neverAskAgain) {
                    L.pushString("denied");
                } else {
                    L.pushString("undetermined");
                }
                break;
            default:
                L.pushString("unknown");
                break;
        }
        return 1;
    }

    private class GetMicPermissionStateWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getMicPermissionState";
        }

        @Override
        public int invoke(LuaState L) {
            return get_mic_permission_state(L);
        }
    }

    /**
     * Only a table argument with a listener field triggers the request; the result arrives later
     * through CoreRequestMicPermissionsResultHandler, not as a return value.
     */
    private int request_mic_permission(LuaState L) {
        if (L.isTable(1)) {
            Utils.checkArgCount(L, 1);
            //		set up the scheme
            LuaUtils.Scheme scheme = new LuaUtils.Scheme().listener("listener");
            // get the settings
            LuaUtils.Table settings = new LuaUtils.Table(L, 1).parse(scheme);

            // listener; the earlier one is released
            CoronaLua.deleteRef(L, lua_listener);
            // getListener yields -1 when no listener field is given.
            lua_listener = settings.getListener("listener", -1);

            PermissionsSettings permissionsSettings = new PermissionsSettings(RECORD_AUDIO_PERMISSION);
            PermissionsServices permissionsServices = new PermissionsServices(CoronaEnvironment.getApplicationContext());
            final CoreRequestMicPermissionsResultHandler handler = new CoreRequestMicPermissionsResultHandler();
            permissionsServices.requestPermissions(permissionsSettings, handler);
        }
        return 0;
    }

    private class RequestMicPermissionWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "requestMicPermission";
        }

        @Override
        public int invoke(LuaState L) {
            return request_mic_permission(L);
        }
    }

    /**
     * Receives the system's answer to requestMicPermission and forwards it to lua_listener as a
     * "utilities" event with phase "permissionRequested" and a state field.
     */
    private class CoreRequestMicPermissionsResultHandler implements CoronaActivity.OnRequestPermissionsResultHandler {
        @Override
        public void onHandleRequestPermissionsResult(CoronaActivity activity,
                                                     int requestCode,
                                                     String[] permissions,
                                                     int[] grantResults) {
            // Unregistering first keeps this handler from being invoked for later, unrelated
            // permission results.
            PermissionsSettings permissionSettings = activity.unregisterRequestPermissionsResultHandler(this);
            if (permissionSettings != null) {
                permissionSettings.markAsServiced();
            }
            Hashtable<Object, Object> eventData = Utils.newEvent("utilities");
            eventData.put(Utils.PHASE_KEY, "permissionRequested");
            PermissionsServices services = new PermissionsServices(CoronaEnvironment.getApplicationContext());
            // The state is re-queried instead of reading grantResults; unlike
            // getMicPermissionState, any denial here reports "denied" and never "undetermined".
            PermissionState currentState = services.getPermissionStateFor(RECORD_AUDIO_PERMISSION);
            switch (currentState) {
                case GRANTED:
                    eventData.put("state", "granted");
                    break;
                case DENIED:
                    eventData.put("state", "denied");
                    break;
                default:
                    eventData.put("state", "unknown");
                    break;
            }

            Utils.dispatchEvent(lua_listener, eventData);
        }
    }

    /**
     * Opens the system details page for this app, where the user can change its permissions.
     */
    private int show_mic_permission_in_settings(LuaState L) {
        Context context = CoronaEnvironment.getApplicationContext();
        if (context.getContentResolver() != null) {
            Intent permissionSettingsIntent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" scheme URI tells the settings screen which app to show.
            permissionSettingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
            permissionSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(permissionSettingsIntent);
        }
        return 0;
    }

    private class ShowMicPermissionInSettingsWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showMicPermissionInSettings";
        }

        @Override
        public int invoke(LuaState L) {
            return show_mic_permission_in_settings(L);
        }
    }


    /**
     * Null means the original CoronaActivity launcher entry is active; otherwise it holds the full
     * class name of the enabled alias.
     */
    String currentActiveActivityName = null;
    /**
     * Enables the first component and disables the second, in that order, so the two are never
     * both disabled between the calls; DONT_KILL_APP keeps the running process alive while the
     * components change.
     */
    public static void enableDisableIcon(String enableActivityName, String disableActivityName) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        if (activity == null) {
            return;
        }

        PackageManager pm = activity.getPackageManager();

        ComponentName componentNameEnable = new ComponentName(
                activity,
                enableActivityName);

        pm.setComponentEnabledSetting(componentNameEnable,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        ComponentName componentNameDisable = new ComponentName(
                activity,
                disableActivityName);
        pm.setComponentEnabledSetting(componentNameDisable,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);


    }

    /**
     * A nil argument or an unknown name restores the original icon. currentActiveActivityName
     * holds the enabled alias, read from the package manager while this instance has set none,
     * and null means the original activity is active.
     */
    private int setAppIcon(LuaState L) {
        // Returns no values; with no activity the icon is left unchanged.
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        if (activity == null) {
            return 0;
        }

        String alternativeIconTextName = "";
        if (!L.isNoneOrNil(1)) {
            alternativeIconTextName = L.checkString(1);
        }

        String alternativeActivityName = getAlternativeIconActivity(alternativeIconTextName);
        // The class name is not package-prefixed; ComponentName combines it with the activity's
        // own package.
        String coronaActivityName = "com.ansca.corona.CoronaActivity";
        Log.e("Corona","coronaActivityName : " + coronaActivityName);
        Log.e("Corona","alternativeActivityName : " + alternativeActivityName);
        Log.e("Corona","Actual Activity Name : " + activity.getClass().getName());
        Log.e("Corona","activity.getPackageName() + alternativeActivityName : " + activity.getPackageName() + alternativeActivityName);
        // An alias enabled in an earlier run is still enabled.
        for (String alias : alternativeIconActivities.values()) {
            ComponentName aliasName = new ComponentName(activity, activity.getPackageName() + alias);
            if (currentActiveActivityName == null && activity.getPackageManager().getComponentEnabledSetting(aliasName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                currentActiveActivityName = aliasName.getClassName();
            }
        }
        Log.e("Corona","currentActiveActivityName : " + currentActiveActivityName);

        // Set Original Icon
        if (alternativeActivityName == null && currentActiveActivityName != null ) {
            enableDisableIcon(coronaActivityName, currentActiveActivityName);
            currentActiveActivityName = null;
            return 0;
        }

        // Set Alternative Icon Providing Alternative Icon Name
        if (alternativeActivityName != null && currentActiveActivityName != null) {
            String nextIconName = activity.getPackageName() + alternativeActivityName;
            // The same alias again stays enabled.
            if (!nextIconName.equals(currentActiveActivityName)) {
                enableDisableIcon(nextIconName, currentActiveActivityName);
            }
            currentActiveActivityName = nextIconName;

        } else if (alternativeActivityName != null && currentActiveActivityName == null) {
            String nextIconName = activity.getPackageName() + alternativeActivityName;
            enableDisableIcon(nextIconName, coronaActivityName);
            currentActiveActivityName = nextIconName;
        }
        return 0;
    }


    private class setAppIconWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setAppIcon";
        }

        @Override
        public int invoke(LuaState L) {
            return setAppIcon(L);
        }
    }

    /**
     * Reads a table with optional xMin, xMax, yMin, yMax, filename and baseDir, and writes the
     * captured region to the resolved file; nothing is returned to Lua, and a non-table argument
     * does nothing.
     */
    private int takeWebViewScreenShot(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        if (activity == null) {
            return 0;
        }

//      check we have a table of arguments
        if (L.isTable(1)) {
            Utils.checkArgCount(L, 1);


//        set up the scheme
            LuaUtils.Scheme scheme = new LuaUtils.Scheme()
                    .number("xMin")
                    .number("xMax")
                    .number("yMin")
                    .number("yMax")
                    .string("filename")
                    .lightuserdata("baseDir");

//        get the settings
            LuaUtils.Table settings = new LuaUtils.Table(L, 1).parse(scheme);


            String filename = settings.getString("filename");
            if (filename == null) {
                filename = "";
            }


            // Missing bounds default to 0.0, so an empty table passes all four zeros to
            // DeviceUtils.
            Double xMin = settings.getDouble("xMin");
            if (xMin == null) {
                xMin = 0.0;
            }

            Double xMax = settings.getDouble("xMax");
            if (xMax == null) {
                xMax = 0.0;
            }

            Double yMin = settings.getDouble("yMin");
            if (yMin == null) {
                yMin = 0.0;
            }

            Double yMax = settings.getDouble("yMax");
            if (yMax == null) {
                yMax = 0.0;
            }

            Long baseDirPointer = settings.getLightuserdata("baseDir", LuaUtils.Dirs.documentsDirectoryPointer);

            //Resolve the filepath
            String path = Utils.pathForFile(L, filename, baseDirPointer);
            File file = new File(path);

            // DeviceUtils converts the bounds into the width, height and x, y position that are
            // read out below; any key missing from the map falls back to 0.0.
            Map<String, Double> values = DeviceUtils.getSSWidthHeightXY(activity, xMin, xMax, yMin, yMax);
            Double screenShotWidth = values.get("screenShotWidth");
            Double screenShotHeight = values.get("screenShotHeight");
            Double screenShotXPosition =values.get("screenShotXPosition");
            Double screenShotYPosition = values.get("screenShotYPosition");

            if (screenShotWidth == null) {screenShotWidth = 0.0;}
            if (screenShotHeight == null) {screenShotHeight = 0.0;}
            if  (screenShotXPosition == null) {screenShotXPosition = 0.0;}
            if  (screenShotYPosition == null) {screenShotYPosition = 0.0;}



            Bitmap screenshot = ScreenShotHelper.captureWebViewRegion(screenShotXPosition , screenShotYPosition, screenShotWidth, screenShotHeight);

            // Save the screenshot to the app's internal storage
            if (screenshot != null) {
                // A null bitmap means the capture failed, so only a successful capture is written
                // and a failure is just logged.
                ScreenShotHelper.saveScreenshotToInternalStorage(activity, screenshot, file );
            } else {
                Log.i("Corona", "Failed to capture screenshot");
            }
        }
        return 0;
    }

    private class takeWebViewScreenShotWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "takeWebViewScreenShot";
        }

        @Override
        public int invoke(LuaState L) {
            return takeWebViewScreenShot(L);
        }
    }

    /**
     * Returns one number when it can: 1 when there is no activity, the current thermal headroom on
     * Android 11 and later, and no value (nil in Lua) on older versions.
     */
    private int getThermalState(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        //default value
        if (activity == null) {
            L.pushNumber(1);
            return 1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // A forecast of 0 seconds asks for the headroom right now; a value of 1.0 corresponds
            // to the severe throttling level.
            float status = powerManager.getThermalHeadroom(0);
            L.pushNumber(status);
            return 1;
        }

        // Thermal headroom is only available on Android 11 or higher
        return 0;
    }

    private class getThermalStateWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getThermalState";
        }

        @Override
        public int invoke(LuaState L) {
            return getThermalState(L);
        }
    }
}
