// Stand-in for the engine's Lua binding (JNLua): a Java function callable from Lua.
package com.naef.jnlua;

public interface JavaFunction {
    /** Reads its arguments from L's stack and returns how many values it left on top. */
    int invoke(LuaState L);
}
