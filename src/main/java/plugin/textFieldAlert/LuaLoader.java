/*
 * Shows a native Android dialog with one text field and up to three buttons, called from Lua as
 * show(...), and reports the pressed button and the typed text back to a Lua listener. show()
 * reads seven positional arguments on the Lua thread, turns the listener into a registry reference
 * and hands everything to showTextFieldAlert, which builds and shows the dialog on the UI thread.
 * Each button's click handler hides the keyboard and calls pushListenerCallBack, which queues a
 * task on the Corona runtime so the Lua event is built and dispatched on the runtime's side, after
 * which that listener reference is released.
 */
package plugin.textFieldAlert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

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

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    // This corresponds to the event name, e.g. [Lua] event.name
    private static final String EVENT_NAME = "fieldAlert";
    /**
     * Registry reference used only by dispatchEvent and released in onExiting; -1 marks that no
     * reference is held.
     */
    private int fListener = -1;

    String Tag = "TextFieldAlert";

    private Object CoronaWebView;

    /**
     * Registering as a runtime listener is what makes onExiting run when the Corona runtime shuts
     * down.
     */
    public LuaLoader() {
        CoronaEnvironment.addRuntimeListener(this);
    }

    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new ShowWrapper()};

        // Register this plugin under the name passed to require()
        String libName = L.toString(1);
        // register leaves the new library table on the Lua stack, which is the single value that
        // the return count of 1 hands back to require().
        L.register(libName, luaFunctions);

        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Remove the Lua listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        // Resetting to -1 keeps a later exit from deleting the same reference twice.
        fListener = -1;
    }

    /**
     * Dispatches an event message to the Lua listener.
     * @param message The message to be dispatched to the Lua listener.
     */
    public void dispatchEvent(final String message) {
        // The task runs on the Corona runtime, so the Lua state is only touched there and never
        // from whichever thread calls dispatchEvent.
        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();

                // Create the event
                CoronaLua.newEvent( L, EVENT_NAME );
                L.pushString( message );
                // The string pushed above is stored into the event table, which sits at -2 under
                // it, then popped, so the event table is back on top for dispatch.
                L.setField(-2, "message" );

                // Dispatch the event to Lua
                try {
                    // The third argument 0 asks for no return values from the listener.
                    CoronaLua.dispatchEvent( L, fListener, 0 );
                }
                catch (Exception ex) {
                    // Dispatch failures are ignored
                }
            }
        });
    }

    /**
     * Expects exactly seven arguments: title, message, placeholder, initial text, text size, a
     * table of button labels and a listener. Slots 2 to 5 fall back to empty strings or 0 when
     * they have the wrong type, while a non-table slot 6 aborts. Nothing is returned to Lua.
     */
    public int show(LuaState L) {

        String version = "1.0.2";
        Log.i("textFieldAlert","textFieldAlert plugin version : "+ version);

        String title = "";
        String message = "";
        String placeholder = "";
        String text = "";
        Number textSize = 0;
        String firstButton = "";
        String secondButton = "";
        String thrdButton = "";

        // check number of arguments passed
        int nargs = L.getTop();
        // Both bounds together accept only a count of exactly seven, so passing nil for unused
        // slots is required.
        if ((nargs >= 7) && (nargs <= 7)) {

            // holds a reference to the current corona activity. If it doesn't exist then don't execute the code
            final CoronaActivity activityRef = CoronaEnvironment.getCoronaActivity();
            // Without an activity there is nothing to attach a dialog to, so the call silently
            // does nothing.
            if (activityRef == null) {
                return 0;
            }

            // argument 1 must be a string
            title = L.checkString(1);

            // check if argument 2 is a string
            if (L.type(2) == LuaType.STRING) {
                message = L.checkString(2);

            }

            if (L.type(3) == LuaType.STRING) {
                placeholder = L.checkString(3);

            }

            if (L.type(4) == LuaType.STRING) {
                text = L.checkString(4);

            }

            // Example: 18.7 passes here and later becomes 18 through intValue(); 0 means the field
            // keeps its default size.
            if (L.type(5) == LuaType.NUMBER) {
                textSize = L.checkNumber(5);

            }

            // check if argument 6 is a table
            if (L.type(6) == LuaType.TABLE) {

                // counter maps the table entries to buttons in the order next() visits them: the
                // first becomes button 1, the second button 2, the third button 3, and any further
                // entries are logged but ignored.
                int counter = 1;

                // next() needs a nil key on the stack to start the traversal from the first entry.
                L.pushNil();

                // Each successful next() pushes a key and a value above the table.
                while(L.next(6))
                {
                    // get the button name
                    String btnName = L.toString(-1);
                    Log.w(Tag, "btnName :  " + btnName);

                    if (counter == 1) {
                        firstButton = btnName;
                    }else if (counter == 2){
                        secondButton = btnName;
                    }else if (counter == 3){
                        thrdButton = btnName;
                    }
                    counter++;

                    // Popping only the value leaves the key on the stack for the following next()
                    // call; when the table is exhausted next() pops the key itself.
                    L.pop(1);

                }

            } else {
                // Returning here skips the dialog entirely, and no listener reference has been
                // created yet, so nothing needs releasing.
                Log.w(Tag, "buttonLabels table expected, got " + L.typeName(6));
                return 0;
            }

            // check if argument 7 is a listener
            int listener = -1;
            // If argument 7 is not a listener, listener stays at -1.
            // The reference is released once a button press has been dispatched.
            if (CoronaLua.isListener(L, 7, EVENT_NAME)) {
                // newRef pins the Lua function in the registry so it survives until a button
                // press; it is deleted in pushListenerCallBack.
                listener = CoronaLua.newRef(L, 7);
            }


            // textSize may hold a double from Lua; intValue() truncates it toward zero.
            showTextFieldAlert(title, message,placeholder,text,textSize.intValue(),firstButton,secondButton,thrdButton,listener);

        }
        else {
            Log.e(Tag, "show Expected 4 arguments, got " + nargs);
        }
        return 0;
    }

    /**
     * Exposes show() to Lua under the name "show"; the wrapper lets an inner class reach the outer
     * instance's method.
     */
    private class ShowWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "show";
        }

        @Override
        public int invoke(LuaState L) {
            return show(L);
        }
    }


    /**
     * Empty button labels mean that button is not added, and an empty placeholder or initial text
     * leaves the field untouched. listener is the registry reference made in show(), or -1.
     */
    public void showTextFieldAlert(final String title, final String message, final String PlaceholderText, final String fieldText, final int fieldTextSize, final String firstButton, final String secondButton, final String thrdButton, final int listener) {

        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return;
        }


        // Views and dialogs must be created on the Android UI thread, while show() is called from
        // the Lua side, so all construction happens inside this runnable.
        Runnable runnable = new Runnable() {
            public void run() {

                // reference to the current activity. If the activity doesn't exist anymore don't run the code below.
                final CoronaActivity currentActivity = CoronaEnvironment.getCoronaActivity();
                // The activity is fetched again because it may have gone away between posting the
                // runnable and its execution.
                if (currentActivity == null) {
                    return;
                }

                AlertDialog.Builder alert = new AlertDialog.Builder( currentActivity );

                alert.setTitle( title );
                alert.setMessage( message );
                // With a button, the back key and outside touches do not dismiss the dialog: it
                // closes only through one of its buttons. Without any, they do.
                alert.setCancelable("".equals(firstButton) && "".equals(secondButton) && "".equals(thrdButton));

                // setup the input
                final EditText input = new EditText(currentActivity);
                // The visible-password variation keeps the typed characters readable while using a
                // text keyboard.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                input.requestFocus();

                        if (!"".equals(PlaceholderText)){
                            input.setHint(PlaceholderText);
                        }

                        if (!"".equals(fieldText)){ input.setText(fieldText); }

                        // setTextSize with a single number interprets it as scaled pixels.
                        if (fieldTextSize != 0){
                            input.setTextSize(fieldTextSize);
                        }


                alert.setView(input);

                // Positive, negative and neutral slots are filled from the first, second and third
                // labels, and each reports its fixed index 1, 2 or 3.
                if( !"".equals(firstButton) )
                {
                            alert.setPositiveButton( firstButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int button) {
                                    hideTheKeyboard(currentActivity, input);
                                    // The text is read at click time, so the event carries
                                    // whatever the user typed, not the initial text.
                                    pushListenerCallBack(listener, 1,input.getText().toString());

                                }
                            });

                }

                if( !"".equals(secondButton) )
                {
                            // Same flow as the positive button, but reporting index 2.
                            alert.setNegativeButton( secondButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int button) {
                                    hideTheKeyboard(currentActivity, input);
                                    pushListenerCallBack(listener, 2,input.getText().toString());
                                }
                            });

                }

                if( !"".equals(thrdButton) )
                {
                            // Same flow again, reporting index 3.
                            alert.setNeutralButton( thrdButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int button) {
                                    hideTheKeyboard(currentActivity, input);
                                    pushListenerCallBack(listener, 3,input.getText().toString());

                                }
                            });

                }

                AlertDialog alertDialog = alert.create( );
                alertDialog.show();

            }
        };

        // Posting returns at once, so show() finishes before the dialog appears.
        activity.runOnUiThread( runnable );
    }

    /**
     * Builds an event with action "clicked", the button index and the field text, then dispatches
     * it to the given listener.
     */
    private void pushListenerCallBack(final int listener, final Integer index, final String text)
    {

        // Click handlers run on the UI thread, so the event is marshalled back to the Corona
        // runtime before any Lua call.
        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask()
        {
            @Override
            public void executeUsing(CoronaRuntime runtime)
            {
                // Send callback to lua.
                LuaState L = runtime.getLuaState();
                CoronaLua.newEvent( L, EVENT_NAME );
                L.pushString( "clicked" );
                L.setField( -2, "action" );
                // index is auto-unboxed from the Integer here.
                L.pushInteger( index );
                L.setField( -2, "index" );
                L.pushString( text );
                L.setField( -2, "text" );

                try
                {
                    CoronaLua.dispatchEvent( L, listener, 0 );
                }
                catch( Exception e )
                {
                    // A failing listener is logged rather than propagated, so the reference below
                    // is still deleted.
                    Log.w(Tag, "pushListenerCallBack Failed to send response back");
                }
                // Each reference is freed after its first dispatch; Android dialog buttons close
                // the dialog when pressed, so one press is expected per dialog.
                CoronaLua.deleteRef( L, listener );
            }
        });
    }

    /**
     * Uses the window token of the given view to close the soft keyboard attached to that window.
     */
    private void hideTheKeyboard(Context context, View view){
                            /* Hide the keyboard. */
                    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The flags value 0 requests no special hiding conditions.
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }
}
