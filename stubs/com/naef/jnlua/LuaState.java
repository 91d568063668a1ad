// Stand-in for the engine's Lua binding (JNLua's LuaState), built on LuaJ. It keeps JNLua's
// stack rules: indices are 1-based from the bottom or negative from the top, and a Java function
// called from Lua sees its arguments as its own stack and returns the count of values on top.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaState {
    /** LuaJ's standard globals, luajava included. */
    public final Globals globals = JsePlatform.standardGlobals();
    /** Values kept by reference (CoronaLua.newRef). */
    public final Map<Integer, LuaValue> registry = new HashMap<>();
    private List<LuaValue> stack = new ArrayList<>();

    private int absIndex(int index) {
        return index > 0 ? index : stack.size() + index + 1;
    }

    /** The value at index, or null when there is none. */
    public LuaValue value(int index) {
        int i = absIndex(index);
        return i >= 1 && i <= stack.size() ? stack.get(i - 1) : null;
    }

    public void push(LuaValue value) {
        stack.add(value);
    }

    public int getTop() {
        return stack.size();
    }

    public LuaType type(int index) {
        LuaValue v = value(index);
        if (v == null) {
            return null;
        }
        // Any userdata that holds a Long counts as light userdata here, whereas in Lua light
        // userdata is a type of its own, not a value boxed in userdata.
        if (v.touserdata() instanceof Long) {
            return LuaType.LIGHTUSERDATA;
        }
        return LuaType.values()[v.type()];
    }

    public String typeName(int index) {
        LuaValue v = value(index);
        return v == null ? "no value" : v.typename();
    }

    public boolean isNoneOrNil(int index) {
        LuaValue v = value(index);
        return v == null || v.isnil();
    }

    public boolean isTable(int index) {
        return type(index) == LuaType.TABLE;
    }

    public boolean isNumber(int index) {
        LuaValue v = value(index);
        return v != null && v.isnumber();
    }

    /** As in Lua's C API, a number is turned into a string in place on the stack. */
    public String toString(int index) {
        LuaValue v = value(index);
        if (v != null && v.type() == LuaValue.TNUMBER) {
            stack.set(absIndex(index) - 1, v = LuaValue.valueOf(v.tojstring()));
        }
        return v != null && v.isstring() ? v.tojstring() : null;
    }

    public double toNumber(int index) {
        LuaValue v = value(index);
        return v == null ? 0 : v.todouble();
    }

    public int toInteger(int index) {
        LuaValue v = value(index);
        return v == null ? 0 : v.toint();
    }

    public boolean toBoolean(int index) {
        LuaValue v = value(index);
        return v != null && v.toboolean();
    }

    public long toPointer(int index) {
        return type(index) == LuaType.LIGHTUSERDATA ? (Long) value(index).touserdata() : 0;
    }

    public String checkString(int index) {
        String s = toString(index);
        if (s == null) {
            throw badArgument(index, "string");
        }
        return s;
    }

    public double checkNumber(int index) {
        if (!isNumber(index)) {
            throw badArgument(index, "number");
        }
        return toNumber(index);
    }

    private LuaRuntimeException badArgument(int index, String expected) {
        return new LuaRuntimeException("bad argument #" + index + " (" + expected + " expected, got " + typeName(index) + ")");
    }

    public void pushString(String s) {
        push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushNumber(double n) {
        push(LuaValue.valueOf(n));
    }

    public void pushInteger(int n) {
        push(LuaValue.valueOf(n));
    }

    public void pushBoolean(boolean b) {
        push(LuaValue.valueOf(b));
    }

    public void pushValue(int index) {
        push(value(index));
    }

    public void pushNil() {
        push(LuaValue.NIL);
    }

    public void pushLightUserdata(long pointer) {
        push(LuaValue.userdataOf(pointer));
    }

    public void newTable() {
        push(new LuaTable());
    }

    public void pop(int count) {
        for (int i = 0; i < count; i++) {
            stack.remove(stack.size() - 1);
        }
    }

    private LuaValue popValue() {
        return stack.remove(stack.size() - 1);
    }

    public void getGlobal(String name) {
        push(globals.get(name));
    }

    public void getField(int index, String key) {
        push(value(index).get(key));
    }

    /** Pops a value and stores it under key in the table at index. */
    public void setField(int index, String key) {
        LuaValue table = value(index);
        table.set(key, popValue());
    }

    /** Pops a key and pushes the next key and value of the table at index; false at the end. */
    public boolean next(int index) {
        LuaValue table = value(index);
        Varargs entry = table.next(popValue());
        if (entry.arg1().isnil()) {
            return false;
        }
        push(entry.arg1());
        push(entry.arg(2));
        return true;
    }

    /** Compiles a chunk and pushes it as a function. */
    public void load(String chunk, String chunkName) {
        push(globals.load(chunk, chunkName));
    }

    /** Calls the function below the nargs arguments on top and pushes nresults values (-1: all). */
    public void call(int nargs, int nresults) {
        LuaValue[] args = new LuaValue[nargs];
        for (int i = nargs - 1; i >= 0; i--) {
            args[i] = popValue();
        }
        Varargs results;
        try {
            results = popValue().invoke(LuaValue.varargsOf(args));
        } catch (LuaError e) {
            throw new LuaRuntimeException(e.getMessage());
        }
        int count = nresults < 0 ? results.narg() : nresults;
        for (int i = 1; i <= count; i++) {
            push(results.arg(i));
        }
    }

    /**
     * Sets the functions in the module's table (made when missing), stores that table in
     * package.loaded and under its dotted global path, and leaves it on the stack.
     */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaValue loaded = globals.get("package").get("loaded");
        LuaValue module = loaded.get(moduleName);
        if (!module.istable()) {
            module = new LuaTable();
        }
        for (NamedJavaFunction function : functions) {
            module.set(function.getName(), toLua(function));
        }
        loaded.set(moduleName, module);
        String[] path = moduleName.split("\\.");
        LuaValue parent = globals;
        for (int i = 0; i < path.length - 1; i++) {
            if (!parent.get(path[i]).istable()) {
                parent.set(path[i], new LuaTable());
            }
            parent = parent.get(path[i]);
        }
        parent.set(path[path.length - 1], module);
        push(module);
    }

    /** A Lua function that runs function on a stack of its own; Java exceptions become Lua errors. */
    public LuaValue toLua(final JavaFunction function) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                List<LuaValue> callerStack = stack;
                stack = new ArrayList<>();
                for (int i = 1; i <= args.narg(); i++) {
                    stack.add(args.arg(i));
                }
                try {
                    int count = function.invoke(LuaState.this);
                    List<LuaValue> results = stack.subList(stack.size() - count, stack.size());
                    return LuaValue.varargsOf(results.toArray(new LuaValue[0]));
                } catch (LuaError e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new LuaError(e.getMessage());
                } finally {
                    stack = callerStack;
                }
            }
        };
    }
}
