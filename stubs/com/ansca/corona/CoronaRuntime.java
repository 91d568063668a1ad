// Stand-in for the engine: the Lua runtime that runs a game's scripts and its plugins. Of the
// engine's Lua side it gives only what the plugins use: require of plugin.X.LuaLoader, and
// system.pathForFile with the documents, temporary and caches folders.
package com.ansca.corona;

import android.content.Context;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

import java.io.File;

public class CoronaRuntime {
    private static final Long DOCUMENTS = 1L;
    private final LuaState luaState = new LuaState();

    CoronaRuntime(final Context context) {
        LuaTable system = new LuaTable();
        system.set("DocumentsDirectory", LuaValue.userdataOf(DOCUMENTS));
        system.set("TemporaryDirectory", LuaValue.userdataOf(2L));
        system.set("CachesDirectory", LuaValue.userdataOf(3L));
        system.set("pathForFile", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue name, LuaValue baseDir) {
                // Any baseDir other than documents, nil included, gives the cache folder here; in
                // Corona a missing baseDir means system.ResourceDirectory.
                File folder = DOCUMENTS.equals(baseDir.touserdata()) ? context.getFilesDir() : context.getCacheDir();
                return valueOf(new File(folder, name.checkjstring()).getPath());
            }
        });
        luaState.globals.set("system", system);

        LuaValue searchers = luaState.globals.get("package").get("searchers");
        searchers.set(searchers.length() + 1, new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue name) {
                try {
                    Class<?> loader = Class.forName(name.tojstring() + ".LuaLoader");
                    return luaState.toLua((JavaFunction) loader.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    return valueOf("\n\tno class '" + name + ".LuaLoader'");
                }
            }
        });
    }

    public LuaState getLuaState() {
        return luaState;
    }
}
