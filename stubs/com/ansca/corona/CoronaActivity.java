// Stand-in for the engine's activity: it creates the runtime, runs the app's main.lua (the file
// that the system property corona.main names, when set) and drives the runtime listeners:
// onLoaded, the main script, onStarted; onSuspended on pause, onResumed on a later resume,
// onExiting on destroy. It hands new intents and permission results to the handlers that
// plugins register.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.LuaState;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoronaActivity extends Activity {
    public interface OnNewIntentResultHandler {
        void onHandleNewIntentResult(Intent intent);
    }

    public interface OnRequestPermissionsResultHandler {
        void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults);
    }

    private CoronaRuntime runtime;
    private CoronaRuntimeTaskDispatcher dispatcher;
    private boolean resumedBefore;
    private int lastRequestCode;
    private final List<OnNewIntentResultHandler> newIntentHandlers = new ArrayList<>();
    private final Map<Integer, OnRequestPermissionsResultHandler> permissionHandlers = new HashMap<>();
    private final Map<OnRequestPermissionsResultHandler, PermissionsSettings> permissionSettings = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.activity = this;
        CoronaEnvironment.listeners.clear();
        runtime = new CoronaRuntime(this);
        dispatcher = new CoronaRuntimeTaskDispatcher(runtime);
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onLoaded(runtime);
        }
        // Here main.lua runs only when corona.main is set; Corona itself always runs the app's
        // main.lua at startup.
        String mainScript = System.getProperty("corona.main");
        if (mainScript != null) {
            LuaState L = runtime.getLuaState();
            try {
                L.load(new String(Files.readAllBytes(Paths.get(mainScript))), "main.lua");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            L.call(0, 0);
        }
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onStarted(runtime);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumedBefore) {
            for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
                listener.onResumed(runtime);
            }
        }
        resumedBefore = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onSuspended(runtime);
        }
    }

    @Override
    protected void onDestroy() {
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onExiting(runtime);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        for (OnNewIntentResultHandler handler : new ArrayList<>(newIntentHandlers)) {
            handler.onHandleNewIntentResult(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        OnRequestPermissionsResultHandler handler = permissionHandlers.get(requestCode);
        if (handler != null) {
            handler.onHandleRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return dispatcher;
    }

    public void registerNewIntentResultHandler(OnNewIntentResultHandler handler) {
        newIntentHandlers.add(handler);
    }

    /** Returns the request code under which the handler gets the result. */
    public int registerRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler, PermissionsSettings settings) {
        permissionHandlers.put(++lastRequestCode, handler);
        permissionSettings.put(handler, settings);
        return lastRequestCode;
    }

    public PermissionsSettings unregisterRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
        permissionHandlers.values().remove(handler);
        return permissionSettings.remove(handler);
    }
}
