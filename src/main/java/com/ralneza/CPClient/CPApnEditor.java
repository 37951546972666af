/*
 * Lets the user review and edit a list of received access point settings one entry at a time, then
 * commit them all. onCreate reads the list and a SIM slot from the launching intent, registers
 * every preference with onPreferenceChange and sets up the Cancel, Back and Next/OK buttons.
 * loadNap copies the entry at currentIndex into the preference fields, and updateButtons chooses
 * Back's visibility and the Next/OK role. Edits are written straight into the ApnSettings object
 * at currentIndex, so they survive moving between entries. OK passes the whole list and slot to
 * ApnManager.commitAll, while Cancel or the back key close without committing.
 */
package com.ralneza.CPClient;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.util.ArrayList;

public class CPApnEditor extends PreferenceActivity implements
        OnPreferenceChangeListener {

    private EditTextPreference apnName;
    private EditTextPreference apnAddress;
    private EditTextPreference httpProxy;
    private EditTextPreference httpPort;
    private EditTextPreference username;
    private EditTextPreference password;
    private EditTextPreference mmsc;
    private EditTextPreference mmsProxy;
    private EditTextPreference mmsPort;
    private ListPreference authType;
    private EditTextPreference apnType;
    private Button cancelButton;
    private Button backButton;
    private Button nextButton;
    private Drawable nextIcon;
    /**
     * Index into napList of the entry on screen; only the Back and Next handlers move it, and
     * updateButtons keeps it within 0..napCount-1 by hiding Back at the first entry and turning
     * Next into OK at the last.
     */
    private int currentIndex = 0;
    private int napCount = 0;
    private int slotId = 0;
    /**
     * nextLabel and okLabel are internal markers compared with equals in the next-button handler;
     * the text the user sees comes from string resources instead.
     */
    private String nextLabel = "Next Button";
    private String okLabel = "OK Button";
    private String currentLabel = nextLabel;
    /**
     * Set from resources in onCreate before the first loadNap; shown as the summary of any blank
     * field.
     */
    private static String emptyValue;
    private ArrayList<ApnSettings> napList;
    /**
     * Error codes passed to showErrorDialog; any other value gets the unknown-field message.
     */
    private int nameErrorType = 1;
    private int apnErrorType = 2;

    /**
     * Writes every field of each entry between start and end marker lines; called only when
     * logging is enabled, just before the commit.
     */
    private static void logNapList(ArrayList<ApnSettings> napList) {

        for (int i = 0; i < napList.size(); i++) {
            ApnSettings currentNap = napList.get(i);

            Log.i("[CPClient]",
                    "[CPApnEditor.java] ShowCPApnEditorDataLog~~~~~~~~~~~~~~~~~~~~~~~~~~~NapFinalInfo Start~~~~~~~~~~~~~~~~~~~~~~~~");

            Log.i("[CPClient]", "[CPApnEditor.java] ShowCPApnEditorDataLog()-mNapId = "
                    + currentNap.id);

            Log.i("[CPClient]", "[CPApnEditor.java] ShowCPApnEditorDataLog()-mNapName  = "
                    + currentNap.name);

            Log.i("[CPClient]", "[CPApnEditor.java] ShowCPApnEditorDataLog()-mNapAddress = "
                    + currentNap.apn);

            Log.i("[CPClient]", "[CPApnEditor.java] ShowCPApnEditorDataLog()-mProxyAddr = "
                    + currentNap.proxy);

            Log.i("[CPClient]", "[CPApnEditor.java] ShowCPApnEditorDataLog()-mNapPort = "
                    + currentNap.port);

            Log.i("[CPClient]", "[CPApnEditor.java] ShowCPApnEditorDataLog()-mNapType  = "
                    + currentNap.type);

            Log.i("[CPClient]",
                    "[CPApnEditor.java] ShowCPApnEditorDataLog()-mNapAuthtype = "
                            + currentNap.authType);

            Log.i("[CPClient]", "[CPApnEditor.java] ShowCPApnEditorDataLog()-mUserName = "
                    + currentNap.user);

            // the password itself is never written to the log
            Log.i("[CPClient]", "[CPApnEditor.java] ShowCPApnEditorDataLog()-mPassword  = "
                    + (currentNap.password == null ? null : "****"));

            Log.i("[CPClient]", "[CPApnEditor.java] ShowCPApnEditorDataLog()-mMMSProxy = "
                    + currentNap.mmsProxy);

            Log.i("[CPClient]", "[CPApnEditor.java] ShowCPApnEditorDataLog()-mMMSPort  = "
                    + currentNap.mmsPort);

            Log.i("[CPClient]", "[CPApnEditor.java] ShowCPApnEditorDataLog()-mMMSAddr = "
                    + currentNap.mmsc);

            Log.i("[CPClient]",
                    "[CPApnEditor.java] ShowCPApnEditorDataLog~~~~~~~~~~~~~~~~~~~~~~~~~~~NapFinalInfo End~~~~~~~~~~~~~~~~~~~~~~~~");
        }
    }

    /**
     * Returns one asterisk per character, so "abc" gives "***"; a null or empty password gives the
     * none label instead.
     */
    private String maskString(String pw) {
        if (pw == null || pw.length() == 0) {
            return emptyValue;
        }

        char[] cs = new char[pw.length()];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = '*';
        }

        return new String(cs);
    }

    /**
     * Four cases, checked in order; the single-entry case comes first so a list of one shows OK
     * and no Back even though its index is 0. With napCount 3: index 0 gives Next without Back,
     * index 1 gives Back and Next, and index 2 gives Back and OK.
     */
    private void updateButtons() {
        if (napCount == 1) { // only one nap in this message
            backButton.setVisibility(View.GONE);
            nextButton.setText(R.string.ok);
            // Clearing the drawables removes the forward arrow that the Next states attach.
            nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            currentLabel = okLabel;
        } else if (currentIndex == 0) { // First item
            backButton.setVisibility(View.GONE);
            nextButton.setText(R.string.next_apn);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, nextIcon, null);
            currentLabel = nextLabel;
        } else if (currentIndex + 1 == napCount) { // last item
            backButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.ok);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            currentLabel = okLabel;
        } else {
            backButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.next_apn);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, nextIcon, null);
            currentLabel = nextLabel;
        }
    }

    /**
     * Maps null or empty to the none label so a summary is never blank.
     */
    private String valueOrEmpty(String value) {
        if (value == null || value.length() == 0) {
            return emptyValue;
        }

        return value;
    }

    /**
     * setText fills the value shown in each field's edit dialog, and setSummary fills the text
     * shown in the list. This needs the preferences found and emptyValue set, which onCreate does
     * first.
     */
    private void loadNap(int index) {
        ApnSettings currentNap = napList.get(index);

        apnName.setText(currentNap.name);
        apnName.setSummary(valueOrEmpty(currentNap.name));

        apnAddress.setText(currentNap.apn);
        apnAddress.setSummary(valueOrEmpty(currentNap.apn));

        httpProxy.setText(currentNap.proxy);
        httpProxy.setSummary(valueOrEmpty(currentNap.proxy));

        httpPort.setText(currentNap.port);
        httpPort.setSummary(valueOrEmpty(currentNap.port));

        username.setText(currentNap.user);
        username.setSummary(valueOrEmpty(currentNap.user));

        password.setText(currentNap.password);
        password.setSummary(maskString(currentNap.password));

        mmsc.setText(currentNap.mmsc);
        mmsc.setSummary(valueOrEmpty(currentNap.mmsc));

        mmsProxy.setText(currentNap.mmsProxy);
        mmsProxy.setSummary(valueOrEmpty(currentNap.mmsProxy));

        mmsPort.setText(currentNap.mmsPort);
        mmsPort.setSummary(valueOrEmpty(currentNap.mmsPort));

        apnType.setText(currentNap.type);
        apnType.setSummary(valueOrEmpty(currentNap.type));

        // -1 means no authentication type is set. Any other value is used both as the list's value
        // index and as an index into the auth_types array.
        int authIndex = currentNap.authType;
        if (authIndex != -1) {
            authType.setValueIndex(authIndex);
            String[] authTypes = getResources().getStringArray(R.array.auth_types);
            authType.setSummary(authTypes[authIndex]);
        } else {
            authType.setSummary(emptyValue);
        }
    }

    /**
     * Builds a simple alert whose OK button only dismisses it; the rejected field is restored by
     * the caller.
     */
    private void showErrorDialog(int errorType) {
        String message;

        if (nameErrorType == errorType) {
            message = getResources().getString(R.string.can_not_be_left_blank_error);
        } else if (apnErrorType == errorType) {
            message = getResources().getString(R.string.apn_error_message);
        } else {
            message = getResources().getString(R.string.unknown_field_error);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.field_error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Order matters: the list and emptyValue are needed by loadNap, and nextIcon is needed by
     * updateButtons, so both calls come last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Only an intent with this action supplies the list and slot; slotId defaults to 0 when
        // the extra is absent.
        if (intent.getAction().equals("CPClient.intent.action.LauncherEditor")) {
            napList = (ArrayList<ApnSettings>) intent
                    .getSerializableExtra("ApplyData");
            slotId = intent.getIntExtra("slotID", 0);
        }
        emptyValue = getResources().getString(R.string.title_none);

        // An empty list closes the activity before any layout or preference is created.
        napCount = napList.size();
        if (napCount <= 0) {
            if (CPConfig.logEnabled) {
                Log.i("[CPClient]",
                        "[CPApnEditor.java] onCreate() : return [mNapTotalCount <= 0]");
            }
            finish();
            return;
        }

        // The layout supplies the buttons looked up below with findViewById, and the XML supplies
        // the preference keys.
        setContentView(R.layout.activity_apn_editor);
        addPreferencesFromResource(R.xml.apn_setting);

        // Each field routes its edits through onPreferenceChange, which copies them into the
        // current entry.
        apnName = (EditTextPreference) findPreference("key_apn_name");
        apnName.setOnPreferenceChangeListener(this);
        apnAddress = (EditTextPreference) findPreference("key_apn_apn");
        apnAddress.setOnPreferenceChangeListener(this);

        httpProxy = (EditTextPreference) findPreference("key_apn_http_proxy");
        httpProxy.setOnPreferenceChangeListener(this);
        httpPort = (EditTextPreference) findPreference("key_apn_http_port");
        httpPort.setOnPreferenceChangeListener(this);

        username = (EditTextPreference) findPreference("key_apn_user");
        username.setOnPreferenceChangeListener(this);
        password = (EditTextPreference) findPreference("key_apn_password");
        password.setOnPreferenceChangeListener(this);

        mmsc = (EditTextPreference) findPreference("key_apn_mmsc");
        mmsc.setOnPreferenceChangeListener(this);
        mmsProxy = (EditTextPreference) findPreference("key_apn_mms_proxy");
        mmsProxy.setOnPreferenceChangeListener(this);
        mmsPort = (EditTextPreference) findPreference("key_apn_mms_port");
        mmsPort.setOnPreferenceChangeListener(this);

        authType = (ListPreference) findPreference("key_auth_type");
        authType.setOnPreferenceChangeListener(this);

        apnType = (EditTextPreference) findPreference("key_apn_type");
        apnType.setOnPreferenceChangeListener(this);

        cancelButton = findViewById(R.id.cancel_edit);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (CPConfig.logEnabled) {
                    Log.i("[CPClient]", "[CPApnEditor.java] OnClickListener() : Cancel Key");
                }
                finish();
            }
        });
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (CPConfig.logEnabled) {
                    Log.i("[CPClient]", "[CPApnEditor.java] OnClickListener() : Back Key");
                }
                // Back is hidden at index 0, so the index stays non-negative.
                currentIndex--;
                loadNap(currentIndex);
                updateButtons();
            }
        });
        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The role set by updateButtons decides whether a press advances to the next entry
                // or commits.
                if (currentLabel.equals(nextLabel)) {
                    if (CPConfig.logEnabled) {
                        Log.i("[CPClient]", "[CPApnEditor.java] OnClickListener() : Next Key");
                    }
                    currentIndex++;
                    loadNap(currentIndex);
                    updateButtons();
                } else if (currentLabel.equals(okLabel)) {
                    if (CPConfig.logEnabled) {
                        Log.i("[CPClient]", "[CPApnEditor.java] OnClickListener() : OK Key");
                    }
                    if (CPConfig.logEnabled) {
                        logNapList(napList);
                    }
                    // Commits every entry, including edits made to entries the user has since
                    // moved away from.
                    ApnManager.commitAll(napList, slotId);
                    finish();
                } else {
                    if (CPConfig.logEnabled) {
                        Log.i("[CPClient]",
                                "[CPApnEditor.java] OnClickListener() : Unknow Key");
                    }
                }
            }
        });
        // Loaded before the first updateButtons call, which attaches it to the Next button.
        nextIcon = getResources().getDrawable(R.drawable.navigation_forward_dark, getTheme());

        loadNap(currentIndex);
        updateButtons();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes without committing and returns true so the default handling is
        // skipped.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returning false rejects the change and the preference keeps its stored value; returning true
     * lets the preference save newValue. Name and APN must be non-empty: an empty value shows an
     * error, restores the entry's value and is rejected. All other text fields accept any value,
     * including an empty one.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        ApnSettings currentNap = napList.get(currentIndex);

        if (pref == apnName) {
            String str = newValue.toString();
            if (str == null || str.length() == 0) {
                showErrorDialog(nameErrorType);
                apnName.setText(currentNap.name);
                apnName.setSummary(valueOrEmpty(currentNap.name));
                return false;
            } else {
                currentNap.name = newValue.toString();
                apnName.setSummary(newValue.toString());
            }
        } else if (pref == apnAddress) {
            String str = newValue.toString();
            if (str == null || str.length() == 0) {
                showErrorDialog(apnErrorType);
                apnAddress.setText(currentNap.apn);
                apnAddress.setSummary(valueOrEmpty(currentNap.apn));
                return false;
            } else {
                currentNap.apn = newValue.toString();
                apnAddress.setSummary(newValue.toString());
            }
        } else if (pref == httpProxy) {
            currentNap.proxy = newValue.toString();
            httpProxy.setSummary(newValue.toString());
        } else if (pref == httpPort) {
            currentNap.port = newValue.toString();
            httpPort.setSummary(newValue.toString());
        } else if (pref == username) {
            currentNap.user = newValue.toString();
            username.setSummary(newValue.toString());
        } else if (pref == password) {
            currentNap.password = newValue.toString();
            password.setSummary(newValue.toString());
        } else if (pref == mmsc) {
            currentNap.mmsc = newValue.toString();
            mmsc.setSummary(newValue.toString());
        } else if (pref == mmsProxy) {
            currentNap.mmsProxy = newValue.toString();
            mmsProxy.setSummary(newValue.toString());
        } else if (pref == mmsPort) {
            currentNap.mmsPort = newValue.toString();
            mmsPort.setSummary(newValue.toString());
        } else if (pref == apnType) {
            currentNap.type = newValue.toString();
            apnType.setSummary(newValue.toString());
        } else if (pref == authType) {
            try {
                // The chosen entry value is parsed as a number, so "2" selects index 2 for the
                // list, the summary array and the stored authType; a non-numeric value rejects the
                // change.
                int index = Integer.parseInt((String) newValue);
                authType.setValueIndex(index);

                String[] values = getResources().getStringArray(R.array.auth_types);
                authType.setSummary(values[index]);

                currentNap.authType = index;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return true;
    }
}
