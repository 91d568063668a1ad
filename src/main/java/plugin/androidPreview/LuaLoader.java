package plugin.androidPreview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.storage.FileContentProvider;
import com.ansca.corona.storage.FileServices;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

// This corresponds to the name of the Lua library,
// e.g. [Lua] require "plugin.androidPreview"
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
    /**
     * Runs when the library is first required and registers this instance for the Corona lifecycle
     * callbacks below.
     */
    @SuppressWarnings("unused")
    public LuaLoader() {
        // Add this class to the list of runtime listeners.  This will cause the onLoaded(), onStarted(), etc., methods in this class to be called.
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * <p>Adds the Lua functions to the Corona runtime environment.</p>
     * <p>This method is called automatically when the "require" function is used.</p>
     * @param L Lua runtime state object.
     * @return int Returns 1 on success.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new show()
        };
        // Argument 1 of require() is the module name, so the functions are registered under
        // whatever name the Lua side required.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library/module.
        return 1;
    }

    // [Lua] show(fileName)
    private class show implements NamedJavaFunction {

        @Override
        public String getName() {
            return "show";
        }

        @Override
        public int invoke(LuaState L) {

            Intent launch = new Intent();
            FileServices fileServices = new FileServices(CoronaEnvironment.getCoronaActivity());

            // Lua argument 1 is the file name. It is wrapped in a content URI so the viewing app
            // reads it through the provider rather than a raw file path.
            Uri path = FileContentProvider.createContentUriForFile(
                    CoronaEnvironment.getApplicationContext(),
                    L.toString(1));

            launch.setAction(Intent.ACTION_VIEW);

            // The type is taken from the content URI. setDataAndType then uses it to choose which
            // installed apps can open the file.
            String type = fileServices.getMimeTypeFrom(path);

            launch.setDataAndType( path, type );

            // startActivity throws ActivityNotFoundException when no installed app can view this
            // type; that is logged and nothing opens.
            try {
                CoronaEnvironment.getCoronaActivity().startActivity(launch);
            } catch (ActivityNotFoundException e) {
                Log.e("Corona", "androidPreview: no app can view " + type, e);
            }

            // Returns nothing to Lua.
            return 0;
        }
    }


    // Corona is starting
    @Override
    public void onStarted(CoronaRuntime runtime) {

    }

    // Corona is suspended
    @Override
    public void onSuspended(CoronaRuntime runtime) {

    }

    // Corona is resumed
    @Override
    public void onResumed(CoronaRuntime runtime) {

    }

    // Corona is exiting
    @Override
    public void onExiting(CoronaRuntime runtime) {

    }

    // Corona is loaded
    @Override
    public void onLoaded(CoronaRuntime runtime) {

    }

}
