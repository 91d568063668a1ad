/*
 * Shows the text field alert from Lua and drives the Robolectric dialog: its title, message, field
 * hint and text, its buttons, and the event that a button press sends to the Lua listener. SHOW
 * ends with an open call, so each test appends the arguments: title, message, hint, initial text,
 * a number, a list of button labels and the listener.
 */
package plugin.textFieldAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import plugin.LuaApp;

public class TextFieldAlertTest extends LuaApp {
    private static final String SHOW = "events = {}\n"
            + "function listener(event) events[#events + 1] = event.name .. ' ' .. event.action .. ' ' .. event.index .. ' ' .. event.text end\n"
            + "require('plugin.textFieldAlert').show(";

    @Test
    public void aPressedButtonSendsItsIndexAndTheTypedText() {
        lua(SHOW + "'Name', 'What is your name?', 'your name', 'Anne', 20, {'OK', 'Cancel', 'Later'}, listener)");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Name", shadowOf(dialog).getTitle().toString());
        assertEquals("What is your name?", shadowOf(dialog).getMessage().toString());
        EditText field = (EditText) shadowOf(dialog).getView();
        assertEquals("your name", field.getHint().toString());
        assertEquals("Anne", field.getText().toString());
        // With three labels, the third goes to the neutral button.
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        field.setText("Marie");
        // The negative button carries the second label, Cancel, so the event gives index 2 along
        // with the field's current text rather than the initial one.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("fieldAlert clicked 2 Marie", lua("return events[1]"));
    }

    @Test
    public void withoutButtonsTheBackKeyClosesTheDialog() {
        lua(SHOW + "'Name', 'What is your name?', 'your name', 'Anne', 20, {}, listener)");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void onlySevenArgumentsShowADialog() {
        lua(SHOW + "'Name', 'What is your name?', 'your name', 'Anne', 20, {'OK'})");
        lua(SHOW + "'Name', 'What is your name?', 'your name', 'Anne', 20, {'OK'}, listener, 1)");
        // With six or eight arguments show opens no dialog, so Robolectric has none to return.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
