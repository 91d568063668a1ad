/*
 * Helpers that plugin functions use against the Lua state: checking the argument count, reading
 * the engine's documents directory value, calling system.pathForFile, and building and sending
 * events to Lua listeners. Each helper that touches the stack pops what it pushed. The shared tag,
 * changed with setTag, prefixes the errors raised here and in LuaUtils and names their log
 * entries.
 */
package plugin.utilities;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;

import java.util.Hashtable;
import java.util.Map;

/**
 * Lua helpers of the utilities plugin: argument checks, the engine's file paths and events.
 */
public class Utils {
    public static final String PHASE_KEY = "phase";
    /**
     * Package-private so LuaUtils can use it; setTag changes it for every later message and log
     * entry.
     */
    static String tag = "Corona";

    public static void setTag(String name) {
        tag = name;
    }

    /** Reads the engine's base directory values into LuaUtils.Dirs, leaving the stack as it was. */
    public static void getDirPointers(LuaState L) {
        L.getGlobal("system");
        L.getField(-1, "DocumentsDirectory");
        LuaUtils.Dirs.documentsDirectoryPointer = L.toPointer(-1);
        L.pop(2);
    }

    /** Raises a Lua error unless exactly count arguments were passed. */
    public static void checkArgCount(LuaState L, int count) {
        if (L.getTop() != count) {
            throw new LuaRuntimeException(tag + ": expected " + count + " argument(s), got " + L.getTop());
        }
    }

    /** The path that the engine's system.pathForFile gives for filename in that base directory. */
    public static String pathForFile(LuaState L, String filename, Long baseDirPointer) {
        L.getGlobal("system");
        L.getField(-1, "pathForFile");
        L.pushString(filename);
        L.pushLightUserdata(baseDirPointer);
        // The stack holds system, the function and its two arguments; call consumes the function
        // and the arguments and leaves one result above system, so pop(2) removes both.
        L.call(2, 1);
        String path = L.toString(-1);
        L.pop(2);
        return path;
    }

    public static Hashtable<Object, Object> newEvent(String name) {
        Hashtable<Object, Object> event = new Hashtable<>();
        event.put("name", name);
        return event;
    }

    /** Pushes the event as a Lua table and dispatches it to the listener, on the runtime's thread. */
    public static void dispatchEvent(final int listener, final Hashtable<Object, Object> event) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // -1: no listener was given
        if (activity == null || listener == -1) {
            return;
        }
        activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();
                L.newTable();
                for (Map.Entry<Object, Object> entry : event.entrySet()) {
                    // Every value goes to Lua as a string, so a number put in the event arrives as
                    // text; Hashtable iteration has no fixed order, which setting table fields
                    // does not need.
                    L.pushString(entry.getValue().toString());
                    L.setField(-2, entry.getKey().toString());
                }
                CoronaLua.dispatchEvent(L, listener, 0);
            }
        });
    }
}
