/*
 * Checks the hidden settings screen and the settings CPConfig loads. dial sends a SECRET_CODE
 * broadcast, checks that its receiver started CPSecretCodeActivity and builds that activity from
 * the started intent; saved opens the dm_cp_file preferences where the settings persist. The tests
 * change widgets, then reload CPConfig with initSettings to confirm that the values come back.
 * They also check that one code shows only the logging switches, that reset empties the message
 * store, and that saved values survive a later start.
 */
package com.ralneza.CPClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends CPTestBase {

    /** Dials the secret code and opens the screen its receiver starts. */
    CPSecretCodeActivity dial(String code) throws Exception {
        deliver(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CPSecretCodeActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so its views exist and their
        // listeners are attached before any widget is touched.
        return Robolectric.buildActivity(CPSecretCodeActivity.class, started).setup().get();
    }

    SharedPreferences saved() {
        return app.getSharedPreferences("dm_cp_file", 0);
    }

    @Test
    public void settingsChangedOnTheSecretScreenAreSavedAndReadBack() throws Exception {
        CPSecretCodeActivity screen = dial("27364");
        EditText autoCheck = screen.findViewById(R.id.AutoCheck);
        assertEquals("900", autoCheck.getText().toString());
        // The field is focused and then unfocused around the edit, since the new value is expected
        // to be saved when focus leaves it.
        autoCheck.requestFocus();
        autoCheck.setText("60");
        autoCheck.clearFocus();
        ((Spinner) screen.findViewById(R.id.UiModeSpinner)).setSelection(2);
        ((Switch) screen.findViewById(R.id.ReadOnlySwitch)).setChecked(true);
        // Lets pending work finish before the preferences are read.
        idle();

        assertEquals("60", saved().getString("auto_check_interval", null));
        // Cleared so that initSettings has to reload every value from the preferences.
        CPConfig.autoCheckInterval = null;
        CPConfig.uiMode = null;
        CPConfig.readOnly = null;
        CPConfig.initSettings(app);
        assertEquals("60", CPConfig.autoCheckInterval);
        // Spinner position 2 is stored as full_detail.
        assertEquals("full_detail", CPConfig.uiMode);
        assertEquals("true", CPConfig.readOnly);
    }

    @Test
    public void loggingCodeShowsTheLogSwitchesOnly() throws Exception {
        CPSecretCodeActivity screen = dial("27324564");
        // This code hides the configuration and reset sections and shows only the logging
        // switches.
        assertEquals(View.GONE, screen.findViewById(R.id.Configurations).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.DatabaseReset).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.LoggingSettings).getVisibility());

        ((Switch) screen.findViewById(R.id.DetailResultLogSwitch)).setChecked(true);
        CPConfig.initSettings(app);
        assertTrue(CPConfig.detailResultLogEnabled);
    }

    @Test
    public void resetEmptiesTheMessageStore() throws Exception {
        push(netwpin(IMSI, SAMPLE), SAMPLE);
        assertFalse(storedIds().isEmpty());

        // 27364 opens the full screen, which has the reset button.
        dial("27364").findViewById(R.id.reset).performClick();

        assertTrue(storedIds().isEmpty());
        assertEquals("Reset Successfully !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStartSavesTheDefaultsAndLaterStartsKeepTheSavedValues() {
        // setUpPhone's initSettings was the first start
        assertEquals("confirmation_and_result", saved().getString("uimode", null));
        assertEquals("true", saved().getString("security_only", null));
        assertEquals("false", saved().getString("show_detail_reslut_log", null));

        // commit writes synchronously, so initSettings below already sees these values.
        saved().edit().putString("uimode", "minimum").putString("password_retries", "5").commit();
        CPConfig.initSettings(app);

        assertEquals("minimum", CPConfig.uiMode);
        assertEquals("5", CPConfig.passwordRetries);
        // The saved value is not overwritten by the default on this later start.
        assertEquals("minimum", saved().getString("uimode", null));
    }
}
