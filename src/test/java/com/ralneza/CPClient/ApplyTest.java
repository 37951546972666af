/*
 * Drives provisioning messages through the app's dialogs as a user would, and checks what gets
 * written. Each test pushes the sample message with a security header and builds CPApplyDialog
 * from the intent its notification's tap starts. It then presses dialog buttons, drains the main
 * looper, and reads back the carriers rows, preferred APN, bookmark and homepage writes, toasts
 * and the ids still stored. The cases cover network-PIN, user-PIN and combined PIN messages,
 * cancelling, a changed or absent SIM, MVNO data taken from the operator's row, and editing in the
 * full-detail editor.
 */
package com.ralneza.CPClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.provider.Browser;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class ApplyTest extends CPTestBase {

    static final String PIN = "1234";

    /** Pushes the sample and opens the apply prompt from its notification. */
    AlertDialog prompt(byte[] header) throws Exception {
        push(header, SAMPLE);
        // Opens the prompt for the first stored id, which is the message just pushed when nothing
        // else is stored.
        Robolectric.buildActivity(CPApplyDialog.class, tap(storedIds().get(0))).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * idle runs what the click queued on the main looper, so results are written before the test
     * reads them.
     */
    void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Consumes and closes the cursor; getColumnIndexOrThrow makes a misspelt column fail the test
     * instead of reading index -1.
     */
    ArrayList<String> column(Cursor c, String name) {
        ArrayList<String> values = new ArrayList<String>();
        while (c.moveToNext()) {
            values.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        c.close();
        return values;
    }

    @Test
    public void applyWritesApnsAndBookmarks() throws Exception {
        ApnManager.defaultApnPending = false; // as after a message applied earlier in this process
        click(prompt(netwpin(IMSI, SAMPLE)), DialogInterface.BUTTON_POSITIVE);

        // Rows come back in _id order, which is message order: first the NAPDEF left as default,
        // then the one the w4 application made mms.
        try (Cursor c = carriers(null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // An authtype of 1 is the index CPParser.readNap found for the message's AUTHTYPE in
            // R.array.auth_types.
            assertEquals(Arrays.asList("Example Internet", "internet.example", "default", "00101", "user", "1"),
                    Arrays.asList(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("apn")),
                            c.getString(c.getColumnIndex("type")), c.getString(c.getColumnIndex("numeric")),
                            c.getString(c.getColumnIndex("user")), c.getString(c.getColumnIndex("authtype"))));
            c.moveToNext();
            assertEquals(Arrays.asList("Example MMS", "mms", "http://mmsc.example/", "proxy.example", "8080"),
                    Arrays.asList(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("type")),
                            c.getString(c.getColumnIndex("mmsc")), c.getString(c.getColumnIndex("mmsproxy")),
                            c.getString(c.getColumnIndex("mmsport"))));
        }
        // Only the default-type NAP is set as the preferred APN, under the id that
        // SimUtils.getSubscriptionId(0) returns.
        Uri preferred = Uri.parse("content://telephony/carriers/preferapn/subId/" + SimUtils.getSubscriptionId(0));
        assertEquals(Arrays.asList("Example Internet"),
                column(app.getContentResolver().query(preferred, null, null, null, null), "name"));

        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ContentValues bookmark = null;
        // The loop keeps the last insert into the bookmarks URI, so a later bookmark write would
        // be the one checked.
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            if (insert.getUri().equals(Browser.BOOKMARKS_URI)) {
                bookmark = insert.getContentValues();
            }
        }
        assertEquals("Example", bookmark.getAsString(Browser.BookmarkColumns.TITLE));
        assertEquals("http://www.example.com/", bookmark.getAsString(Browser.BookmarkColumns.URL));
        ShadowContentResolver.UpdateStatement homepage = null;
        for (ShadowContentResolver.UpdateStatement update : resolver.getUpdateStatements()) {
            if (update.getUri().equals(Uri.parse("content://browser/homepage"))) {
                homepage = update;
            }
        }
        assertEquals("http://www.example.com/", homepage.getContentValues().getAsString("homepage"));
        assertNull(homepage.getWhere());

        assertEquals(app.getString(R.string.csl_create_apn_success), ShadowToast.getTextOfLatestToast());
        // An applied message is removed from the store.
        assertTrue(storedIds().isEmpty());
    }

    @Test
    public void cancelDeletesTheMessageAndLaterShowsItAgain() throws Exception {
        // Neutral leaves the message stored and its notification posted; the negative button on
        // the prompt reopened from that notification removes both.
        click(prompt(netwpin(IMSI, SAMPLE)), DialogInterface.BUTTON_NEUTRAL);
        int id = storedIds().get(0);
        assertNotNull(notification(id));

        Robolectric.buildActivity(CPApplyDialog.class, tap(id)).setup();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(storedIds().isEmpty());
        assertNull(notification(id));
    }

    @Test
    public void applyIsRefusedWithoutTheSimItWasSentFor() throws Exception {
        AlertDialog prompt = prompt(netwpin(IMSI, SAMPLE));
        // The SIM is taken out after the prompt appears, so the check runs when Apply is pressed,
        // not when the prompt opens.
        sim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.toast_sim_not_available), ShadowToast.getTextOfLatestToast());

        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        // With a different subscriber id, the NETWPIN key built from the old IMSI no longer
        // matches the message's MAC.
        sim.setSubscriberId("001010999999999");
        Robolectric.buildActivity(CPApplyDialog.class, tap(storedIds().get(0))).setup();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.toast_security_failed), ShadowToast.getTextOfLatestToast());

        // Neither refusal deletes the message or writes rows.
        assertEquals(1, storedIds().size());
        assertEquals(0, carriers(null).getCount());
    }

    /** A PIN-protected message: Apply opens the PIN entry. */
    AlertDialog pinEntry(byte[] header) throws Exception {
        click(prompt(header), DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CPCheckPinCodeDialog.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(CPCheckPinCodeDialog.class, next).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void enter(AlertDialog dialog, String pin) {
        ((EditText) dialog.findViewById(R.id.et_input_password)).setText(pin);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    AlertDialog userPinEntry() throws Exception {
        // SEC 0x81 is USERPIN, whose HMAC-SHA1 key is the PIN's ASCII bytes alone.
        return pinEntry(header(0x81, hmac(PIN.getBytes(), SAMPLE)));
    }

    @Test
    public void rightUserPinApplies() throws Exception {
        enter(userPinEntry(), PIN);

        assertEquals(Arrays.asList("Example Internet", "Example MMS"), column(carriers(null), "name"));
        assertTrue(storedIds().isEmpty());
    }

    /**
     * The hex literal is what netwpin derives from IMSI: 9 followed by its 15 digits, each pair
     * swapped, so 90 becomes 09 and 01 becomes 10; SEC 0x82 marks it USERNETWPIN.
     */
    @Test
    public void rightUserNetwPinApplies() throws Exception {
        // the key is the IMSI as semi-octets behind the 9 of its length, then the PIN's characters
        enter(pinEntry(header(0x82, hmac(hex("0910101032547698" + SimUtils.bytesToHex(PIN.getBytes())), SAMPLE))), PIN);

        assertEquals(2, carriers(null).getCount());
    }

    @Test
    public void cancelOnPinEntryRemovesTheMessage() throws Exception {
        click(userPinEntry(), DialogInterface.BUTTON_NEGATIVE);

        assertTrue(storedIds().isEmpty());
    }

    @Test
    public void emptyPinToastsAndWrongPinsRemoveTheMessageAfterTheRetries() throws Exception {
        AlertDialog dialog = userPinEntry();
        // An empty entry only toasts and is not counted: if it were a try, the second 0000 would
        // be the third and the message would already be gone at the size check.
        enter(dialog, "");
        assertEquals(app.getString(R.string.cpclient_pw_empty), ShadowToast.getTextOfLatestToast());

        enter(dialog, "0000");
        enter(dialog, "0000");
        assertEquals(app.getString(R.string.cpclient_pw_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, storedIds().size());
        enter(dialog, "0000"); // password_retries is 3
        assertTrue(storedIds().isEmpty());
        assertEquals(0, carriers(null).getCount());
    }

    /**
     * The operator row that matches the SIM supplies mvno_type and mvno_match_data, and each
     * applied NAP copies them.
     */
    @Test
    public void mvnoMatchOfTheSimIsWrittenWithTheApns() throws Exception {
        ContentValues operator = new ContentValues();
        operator.put("name", "Operator");
        operator.put("numeric", "00101");
        operator.put("current", 1);
        operator.put("type", "default");
        operator.put("mvno_type", "spn");
        operator.put("mvno_match_data", "CP Test MVNO");
        app.getContentResolver().insert(Uri.parse("content://telephony/carriers"), operator);
        sim.setSimOperatorName("CP Test MVNO");

        click(prompt(netwpin(IMSI, SAMPLE)), DialogInterface.BUTTON_POSITIVE);

        // name LIKE 'Example%' leaves out the operator row itself.
        assertEquals(Arrays.asList("spn", "spn"), column(carriers("name LIKE 'Example%'"), "mvno_type"));
        assertEquals(Arrays.asList("CP Test MVNO", "CP Test MVNO"), column(carriers("name LIKE 'Example%'"), "mvno_match_data"));
    }

    /** Edits a preference through its dialog, as a person does; a null value confirms the text shown. */
    void edit(CPApnEditor editor, String key, String value) {
        EditTextPreference preference = (EditTextPreference) editor.findPreference(key);
        // performClick opens the preference's dialog, and the positive button pressed in click
        // then saves the text.
        preference.performClick(editor.getPreferenceScreen());
        if (value != null) {
            preference.getEditText().setText(value);
        }
        click((AlertDialog) preference.getDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void fullDetailEditorCommitsTheEditedNaps() throws Exception {
        // Stored before Apply is pressed, since Apply is where the choice between writing the rows
        // and opening CPApnEditor shows.
        CPConfig.putPreference(app, "uimode", "full_detail");
        click(prompt(netwpin(IMSI, SAMPLE)), DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CPApnEditor.class.getName(), next.getComponent().getClassName());
        CPApnEditor editor = Robolectric.buildActivity(CPApnEditor.class, next).setup().get();
        assertEquals("Example Internet", ((EditTextPreference) editor.findPreference("key_apn_name")).getText());

        edit(editor, "key_apn_name", "Home Internet");
        edit(editor, "key_apn_password", null); // shown masked
        edit(editor, "key_apn_http_proxy", null); // shown as none
        editor.findViewById(R.id.next_button).performClick();
        // After next, the preferences show the second NAP, and back returns to the first with its
        // edited name.
        assertEquals("mms.example", editor.findPreference("key_apn_apn").getSummary());
        editor.findViewById(R.id.back_button).performClick();
        assertEquals("Home Internet", editor.findPreference("key_apn_name").getSummary());
        editor.findViewById(R.id.next_button).performClick();
        // An empty APN is refused with an error dialog and the NAP keeps its value, as the apn
        // column below shows.
        edit(editor, "key_apn_apn", "");
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.apn_error_message), message.getText().toString());
        editor.findViewById(R.id.next_button).performClick(); // OK on the last NAP
        idle();

        assertEquals(Arrays.asList("Home Internet", "Example MMS"), column(carriers(null), "name"));
        assertEquals(Arrays.asList("internet.example", "mms.example"), column(carriers(null), "apn"));
        // Confirming the masked password keeps the message's secret; the MMS NAP had no password,
        // so its value stays null.
        assertEquals(Arrays.asList("secret", null), column(carriers(null), "password"));
        // Confirming the shown none writes an empty proxy for the first NAP, while the MMS NAP
        // keeps the proxy from its PXLOGICAL.
        assertEquals(Arrays.asList("", "proxy.example"), column(carriers(null), "proxy"));
    }
}
