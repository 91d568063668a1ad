/*
 * Reads named fields of a Lua table argument into Java values, checking each one against an
 * expected Lua type. A caller builds a Scheme by chaining string, number, lightuserdata and
 * listener calls, then calls Table.parse with the table's stack index and reads the results
 * through the typed getters. Missing keys stay unset without a message, while keys of another type
 * are logged under Utils.tag and also stay unset, so the getters return null or the given default.
 */
package plugin.utilities;

import android.util.Log;

import com.ansca.corona.CoronaLua;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the keys of a Lua table argument by a scheme of expected types.
 */
public class LuaUtils {

    /** The engine's base directory values, read by Utils.getDirPointers. */
    public static class Dirs {
        public static long documentsDirectoryPointer;
    }

    /** The keys to read and the Lua type that each must have. */
    public static class Scheme {
        /**
         * A LinkedHashMap keeps keys in the order they were added, which is the order parse reads
         * and logs them in; adding a key twice keeps its first place but takes the last type.
         */
        final Map<String, LuaType> types = new LinkedHashMap<>();

        public Scheme string(String key) {
            types.put(key, LuaType.STRING);
            return this;
        }

        public Scheme number(String key) {
            types.put(key, LuaType.NUMBER);
            return this;
        }

        public Scheme lightuserdata(String key) {
            types.put(key, LuaType.LIGHTUSERDATA);
            return this;
        }

        public Scheme listener(String key) {
            types.put(key, LuaType.FUNCTION);
            return this;
        }
    }

    /**
     * The values of a Lua table's keys. A key of the wrong type is logged and left unset; a
     * listener is kept as a Lua reference.
     */
    public static class Table {
        private final LuaState L;
        private final int index;
        private final Map<String, Object> values = new HashMap<>();

        public Table(LuaState L, int index) {
            this.L = L;
            this.index = index;
        }

        public Table parse(Scheme scheme) {
            for (Map.Entry<String, LuaType> entry : scheme.types.entrySet()) {
                String key = entry.getKey();
                // getField pushes the value and the pop at the end of the loop removes it, so the
                // stack is as before and index, even a negative one, still names the table for the
                // next key.
                L.getField(index, key);
                LuaType type = L.type(-1);
                if (type == entry.getValue()) {
                    switch (type) {
                        case STRING:
                            values.put(key, L.toString(-1));
                            break;
                        case NUMBER:
                            // Numbers are stored as Double, the type getDouble casts back to.
                            values.put(key, L.toNumber(-1));
                            break;
                        case LIGHTUSERDATA:
                            values.put(key, L.toPointer(-1));
                            break;
                        default:
                            // Only FUNCTION reaches here, since a Scheme can add no other type;
                            // the function is kept as an integer registry reference, which
                            // getListener returns.
                            values.put(key, CoronaLua.newRef(L, -1));
                            break;
                    }
                } else if (type != LuaType.NIL) {
                    // For example, title = 5 in a scheme expecting a string logs "title (string)
                    // expected, got number".
                    Log.w(Utils.tag, key + " (" + entry.getValue().name().toLowerCase() + ") expected, got " + L.typeName(-1));
                }
                L.pop(1);
            }
            return this;
        }

        public String getString(String key) {
            return (String) values.get(key);
        }

        /** Raises a Lua error when the key is missing. */
        public String getStringNotNull(String key) {
            String value = getString(key);
            if (value == null) {
                throw new LuaRuntimeException(Utils.tag + ": " + key + " (string) expected");
            }
            return value;
        }

        public Double getDouble(String key) {
            return (Double) values.get(key);
        }

        public Long getLightuserdata(String key) {
            return (Long) values.get(key);
        }

        public Long getLightuserdata(String key, Long defaultValue) {
            Long value = getLightuserdata(key);
            return value == null ? defaultValue : value;
        }

        public Integer getListener(String key, Integer defaultValue) {
            Integer value = (Integer) values.get(key);
            return value == null ? defaultValue : value;
        }
    }
}
