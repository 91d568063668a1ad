// Stand-in for the engine: queues runtime tasks on the main looper, where Lua runs.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;
    private final Handler handler = new Handler(Looper.getMainLooper());

    CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
        this.runtime = runtime;
    }

    public void send(final CoronaRuntimeTask task) {
        // Runs tasks on the main looper; Corona runs them on its runtime's thread.
        handler.post(() -> task.executeUsing(runtime));
    }
}
