// Stand-in for the engine: the Lua helpers that plugins use for events and listener references.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaValue;

public final class CoronaLua {
    private static int lastRef;

    private CoronaLua() {
    }

    /** Pushes the event table {name = eventName}. */
    public static void newEvent(LuaState L, String eventName) {
        L.newTable();
        L.pushString(eventName);
        L.setField(-2, "name");
    }

    /** Keeps the value at index and returns its reference. */
    public static int newRef(LuaState L, int index) {
        L.registry.put(++lastRef, L.value(index));
        return lastRef;
    }

    /** Releases a reference; -1 and unknown references are ignored. */
    public static void deleteRef(LuaState L, int ref) {
        L.registry.remove(ref);
    }

    /** A function, or a table with a function under the event's name. */
    public static boolean isListener(LuaState L, int index, String eventName) {
        LuaValue v = L.value(index);
        return v != null && (v.isfunction() || v.istable() && v.get(eventName).isfunction());
    }

    /** Pops the event on top and calls the listener: f(event), or t[event.name](t, event). */
    public static void dispatchEvent(LuaState L, int ref, int nresults) {
        // nresults is ignored and nothing is pushed, whereas Corona's dispatchEvent leaves
        // nresults of the listener's results on the stack.
        LuaValue event = L.value(-1);
        L.pop(1);
        LuaValue listener = L.registry.getOrDefault(ref, LuaValue.NIL);
        if (listener.istable()) {
            listener.get(event.get("name")).call(listener, event);
        } else {
            listener.call(event);
        }
    }
}
