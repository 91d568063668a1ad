package plugin.webAuthSession;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

// Lua entry point of the webAuthSession plugin.
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	private static final String EVENT_NAME = "webAuthSession";
	int webAuthCallbackListener = -1;
	String callbackUrlScheme = "";
	boolean newIntentRegistered = false;
	boolean didNeedCallback = false;

	String TAG = "webAuthSessionPlugin";

	@SuppressWarnings("unused")
	public LuaLoader()
	{
		// Initialize member variables.
		fListener = -1;

		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	@SuppressWarnings("unused")
	@Override
	public int invoke(LuaState L)
	{
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions =
				new NamedJavaFunction[]{
						new LuaLoader.InitWrapper(),
						new LuaLoader.CanOpenUrlWrapper(),
						new LuaLoader.CancelWrapper()
				};
		String libName = L.toString(1);
		L.register(libName, luaFunctions);

		// Returns the library table that register leaves on the stack.
		return 1;
	}

	private int fListener;


	@Override
	public void onLoaded(CoronaRuntime runtime) {

	}

	@Override
	public void onStarted(CoronaRuntime runtime) {

	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {

	}

	/**
	 * Called when the app comes back to the foreground. If the browser session was closed
	 * without a redirect back into the app, a failure is reported to the listener.
	 *
	 * @param runtime Reference to the CoronaRuntime object that is being resumed.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime) {

		// Clearing the flag before reporting means a later resume will not report the same failure
		// again.
		if(didNeedCallback)
		{
			didNeedCallback = false;
			pushListenerCallBack(false, "", "Authentication Failed.");
		}
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		CoronaLua.deleteRef( runtime.getLuaState(), webAuthCallbackListener);
		webAuthCallbackListener = -1;
	}

	private void pushListenerCallBack(boolean success, String url, String error){
		// Events are queued to the Corona runtime task dispatcher because these callbacks arrive
		// from the activity rather than from Lua.
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(  new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {

				LuaState L = runtime.getLuaState();
				// Success events carry success and url; failures carry isError and errorStr.
				CoronaLua.newEvent( L, EVENT_NAME );

				if(success){
					L.pushBoolean(true);
					L.setField(-2, "success");
					L.pushString(url);
					L.setField(-2, "url");

				} else {
					L.pushBoolean(true);
					L.setField(-2, "isError");
					L.pushString(error);
					L.setField(-2, "errorStr");

				}
				try {
					// Errors from dispatching to the Lua listener are logged and not rethrown.
					CoronaLua.dispatchEvent(L, webAuthCallbackListener, 0);
				} catch (Exception ex) { Log.w(TAG, "pushListenerCallBack Failed to send response back");}



			}
		});
	}


	public static Boolean openCustomTab(Activity context, CustomTabsIntent customTabsIntent, Uri uri) {
		try {

			// Pinned to Chrome. If Chrome cannot take the intent, launchUrl throws and the plain
			// view intent below is tried.
			customTabsIntent.intent.setPackage("com.android.chrome");
			customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			customTabsIntent.launchUrl(context, uri);
			Log.e("webAuthSessionPlugin", "Url Opened in Chrome " );
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Chrome is unavailable; fall back to any app that can view the URL.
			try {
				Log.e("webAuthSessionPlugin", "Url can be opened " );
				// Returns false only when neither Chrome nor any other app accepts the URL.
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				return true;

			} catch (Exception ex) {
				Log.e("webAuthSessionPlugin", "No application found to open URL" );
				return false;
			}
		}
	}


	// [Lua] library.init( url, callbackUrlScheme, ephemeralMode, listener )
	public int init(LuaState L)
	{
        String pluginVersion = "1.0.3";
        Log.e("Corona", "webAuthSession plugin version : " + pluginVersion);

		// Get the number of arguments passed in from Lua.
		int numArgs = L.getTop();
		// Accepts 1 to 4 arguments. Missing ones keep their defaults: empty URL, empty scheme and
		// ephemeral off.
		if (numArgs < 1 || numArgs > 4)
		{
			Log.e(TAG, "init Expected 4 arguments, got " + numArgs);
			return 0;
		}

		String urlString = "";
		String callbackUrl = "";
		boolean ephemeralMode = false;

		if(L.type(1 /* url */ ) == LuaType.STRING ){
			urlString = L.toString(1);
		}

		if(L.type(2 /* callbackUrlScheme */ ) == LuaType.STRING ){
			callbackUrl = L.toString(2);
		}
		// Assigned even when argument 2 is missing, which leaves it empty so any redirect is
		// accepted.
		callbackUrlScheme = callbackUrl;
		if(L.type(3 /* ephemeralMode */ ) == LuaType.BOOLEAN ){
			ephemeralMode = L.toBoolean(3);
		}



		// Check for a listener
		if (! L.isNoneOrNil( 4 )) {
		    // A nil argument keeps the previous listener. Otherwise that one is released, and a
		    // value that is not a listener stores -1.
		    CoronaLua.deleteRef(L, webAuthCallbackListener);
		    webAuthCallbackListener = CoronaLua.isListener(L, 4, EVENT_NAME) ? CoronaLua.newRef(L, 4): -1;
		}

        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();


		// Receive the redirect back into the app once, and report its URL to the listener.
		if(activity != null && !newIntentRegistered) {
			activity.registerNewIntentResultHandler(new CoronaActivity.OnNewIntentResultHandler() {
				@Override
				public void onHandleNewIntentResult(Intent intent) {
					String oauthUrl = intent.getDataString();
					// Intents with no data or another scheme are ignored, so the flag stays set
					// and the next resume reports failure.
					if(oauthUrl != null && !oauthUrl.equals("") && matchesCallbackScheme(intent.getData())) {
						pushListenerCallBack(true, oauthUrl, "");
						didNeedCallback = false;
					}
				}
			});
            newIntentRegistered = true;
		}



        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		CustomTabsIntent customTabsIntent = builder.build();
		Boolean isOpened = false;
		if(activity != null) {
			// Set before launching so that returning without a redirect counts as failure. It is
			// cleared when no app could open the URL.
			didNeedCallback = true;
            isOpened = openCustomTab(activity, customTabsIntent, Uri.parse(urlString));
			didNeedCallback = isOpened;
		}

		L.pushBoolean(isOpened);

		return 1;
	}

    public int canOpenUrl(LuaState L){
        Uri uri = Uri.parse("https://google.com");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            Log.e(TAG, "Url can be opened " );
            L.pushBoolean(intent.resolveActivity(CoronaEnvironment.getApplicationContext().getPackageManager()) != null);
        } catch (Exception e) {
            Log.e(TAG, "No application found to open URL" );
            L.pushBoolean(false);
        }


        return 1;
    }

    // [Lua] library.cancel()
    public int cancel(LuaState L)
    {
        didNeedCallback = false;
        return 0;
    }

	private boolean matchesCallbackScheme(Uri uri) {
		String expected = callbackUrlScheme;
		if (expected == null || expected.isEmpty()) {
			return true;
		}
		if (expected.contains(":")) {
			String parsed = Uri.parse(expected).getScheme();
			if (parsed != null) {
				expected = parsed;
			}
		}
		return uri != null && expected.equalsIgnoreCase(uri.getScheme());
	}

	private class InitWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "init";
		}

		@Override
		public int invoke(LuaState L)
		{
			return init(L);
		}
	}

    private class CanOpenUrlWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "canOpenUrl";
		}

		@Override
		public int invoke(LuaState L)
		{
			return canOpenUrl(L);
		}
	}

	private class CancelWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "cancel";
		}

		@Override
		public int invoke(LuaState L)
		{
			return cancel(L);
		}
	}

}
