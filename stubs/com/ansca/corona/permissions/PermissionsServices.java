// Stand-in for the engine's permission services: checks and requests Android permissions for
// the CoronaActivity, and remembers which permissions were asked for.
package com.ansca.corona.permissions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

public class PermissionsServices {
    private final Context context;
    private final SharedPreferences asked;

    public PermissionsServices(Context context) {
        this.context = context;
        this.asked = context.getSharedPreferences("permissionsAsked", Context.MODE_PRIVATE);
    }

    public PermissionState getPermissionStateFor(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                ? PermissionState.GRANTED : PermissionState.DENIED;
    }

    /** Denied after being asked, with no rationale left to show. */
    public boolean shouldNeverAskAgain(String permission) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        return getPermissionStateFor(permission) == PermissionState.DENIED && asked.getBoolean(permission, false)
                && activity != null && !activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Asks the system; the handler gets the result through the CoronaActivity. */
    public void requestPermissions(PermissionsSettings settings, CoronaActivity.OnRequestPermissionsResultHandler handler) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        asked.edit().putBoolean(settings.permission, true).apply();
        int requestCode = activity.registerRequestPermissionsResultHandler(handler, settings);
        activity.requestPermissions(new String[]{settings.permission}, requestCode);
    }
}
