/*
 * Shows a hidden settings screen with three sections: configuration fields, logging switches and a
 * database reset button. Each section appears only when the launching intent carries the matching
 * boolean extra, which CPSecretCodeReceiver sets. Every control is filled from the static fields
 * of CPConfig, so onCreate loads them through CPConfig.initSettings before any widget reads them.
 * Each change is written back both to the CPConfig field and to the private "dm_cp_file"
 * preferences, so the running process sees it at once and later launches read it again. Text
 * fields save only when they lose focus, and dispatchTouchEvent forces that when the user taps
 * elsewhere.
 */
package com.ralneza.CPClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class CPSecretCodeActivity extends Activity
{
    /**
     * Backing store for every edited value. It is opened in onCreate before any listener is
     * attached, and each write uses commit, so the value is on disk before the callback returns.
     */
    SharedPreferences prefs;
    /**
     * Holds this activity itself and is passed to CPConfig.initSettings.
     */
    Context appContext;
    /**
     * Runs before any view sees the touch. On a press outside the focused EditText it clears that
     * field's focus, which calls the field's focus listener with hasFocus false and so saves its
     * text, and then it hides the soft keyboard. The event is always passed on to normal dispatch,
     * so the tap still reaches the view under it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                // Raw coordinates are screen based, matching the global visible rectangle. A press
                // inside the field leaves both focus and keyboard alone.
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    view.clearFocus();
                    InputMethodManager inputMethodManager  = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return  super.dispatchTouchEvent(event);
    }
    
    /**
     * Works in a fixed order: load the layout, open preferences, load CPConfig, read the three
     * flags, then either wire up or hide each section. The order matters because the widgets are
     * filled straight from CPConfig fields, which initSettings must already have loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cp_secret_code_ui);
        Log.i("CPSecretCodeActivity","CPSecretCodeActivity");
        prefs =this.getSharedPreferences("dm_cp_file", Context.MODE_PRIVATE);
        Intent intent = this.getIntent();
        appContext=this;
        CPConfig.initSettings(appContext);
        // All three flags start false, so a section whose extra is missing is hidden, and with a
        // null intent every section is.
        boolean show_config= false;
        boolean show_log= false;
        boolean show_database= false;
        //check if the intent contain showConfig or not.
        if(null == intent)
        {
            Log.i("CPSecretCodeActivity","CPSecretCodeActivity, null intent, finish.");
            // finish() does not return from onCreate, so the rest of the method still runs with
            // every flag false and hides all three sections.
            finish();
        }
        else
        {
            // getBooleanExtra falls back to false, so only an explicit true extra shows a section.
            show_config = intent.getBooleanExtra("ShowConfigurations", false);
            show_log = intent.getBooleanExtra("ShowDebugLog", false);
            show_database = intent.getBooleanExtra("ShowDatabase", false);
        }

        if (show_config)
        {
            // Each text field is filled from a CPConfig string and saved only on the focus-lost
            // edge. The text is stored exactly as typed with no parsing, so an empty field stores
            // an empty string.
            final EditText auto_check=findViewById(R.id.AutoCheck);
            auto_check.setText(CPConfig.autoCheckInterval);
            auto_check.setOnFocusChangeListener(new OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    
                    // Typing alone writes nothing; the value is saved only when focus moves away,
                    // either to another view or through dispatchTouchEvent.
                    if (!hasFocus)
                    {
                        String autoCheckInterval = ((TextView) v).getText().toString();
                        Log.i("CPSecretCodeActivity", "autoCheckInterval input = " + autoCheckInterval);
                        CPConfig.autoCheckInterval = autoCheckInterval;
                        prefs.edit().putString("auto_check_interval", autoCheckInterval).commit();
                    }
                }
            });


            // Same save-on-blur pattern, written to CPConfig.maxProfiles and the "max_profiles"
            // key.
            final EditText CPMaxProfiles=findViewById(R.id.CPMaxProfiles);
            CPMaxProfiles.setText(CPConfig.maxProfiles);
            CPMaxProfiles.setOnFocusChangeListener(new OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if (!hasFocus)
                    {
                        String apnMaxProfile = ((TextView) v).getText().toString();
                        Log.i("CPSecretCodeActivity", "apnMaxProfile input = " + apnMaxProfile);
                        CPConfig.maxProfiles = apnMaxProfile;
                        prefs.edit().putString("max_profiles", apnMaxProfile).commit();
                    }
                }
            });
            // Same pattern again, written to CPConfig.passwordRetries and the "password_retries"
            // key.
            final EditText MaxPasswordRetry=findViewById(R.id.MaxPasswordRetry);
            MaxPasswordRetry.setText(CPConfig.passwordRetries);
            MaxPasswordRetry.setOnFocusChangeListener(new OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    
                    if (!hasFocus)
                    {
                        String maxPasswordRetry = ((TextView) v).getText().toString();
                        Log.i("CPSecretCodeActivity", "maxPasswordRetry input = " + maxPasswordRetry);
                        CPConfig.passwordRetries = maxPasswordRetry;
                        prefs.edit().putString("password_retries", maxPasswordRetry).commit();
                    }
                }
            });
            
            final Spinner UiModeSpinner=findViewById(R.id.UiModeSpinner);
            // The adapter and uiModes below are built from the same array resource, so a spinner
            // position indexes uiModes directly.
            ArrayAdapter<CharSequence> adapter_ui_mode=ArrayAdapter.createFromResource(this, R.array.uimode, android.R.layout.simple_spinner_dropdown_item);
            UiModeSpinner.setAdapter(adapter_ui_mode);
            
            final String uiModes[] =CPSecretCodeActivity.this.getResources().getStringArray(R.array.uimode);
            String uiMode =  CPConfig.uiMode;
            // Selects the entry equal to CPConfig.uiMode; if nothing matches, no selection is made
            // and the spinner keeps its first entry. Example: if the stored mode equals the third
            // array item, setSelection(2) is called.
            for(int i=0;i<uiModes.length;i++) 
                if(uiMode.equals(uiModes[i]))
                    UiModeSpinner.setSelection(i);
            
            UiModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // The saved value is the resource string at the reported position, so the
                    // stored mode always has the resource's exact spelling.
                    String selectedMode = uiModes[position];
                    Log.i("CPSecretCodeActivity", "UiModeSpinner selected = " + selectedMode);
                    CPConfig.uiMode = selectedMode;
                    prefs.edit().putString("uimode", selectedMode).commit();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }

            });

            // Boolean.valueOf on a string is true only for "true" in any letter case, so a null or
            // any other stored text shows the switch off. setChecked runs before the listener is
            // attached, so filling the switch does not trigger a save.
            final Switch DumpSwitch=findViewById(R.id.DumpSwitch);
            DumpSwitch.setChecked(Boolean.valueOf(CPConfig.dumpMsg));
            DumpSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    Log.i("CPSecretCodeActivity", "dumpMsg checked = " + isChecked);
                    // Saved as the text "true" or "false", the form Boolean.valueOf reads back
                    // above.
                    String dumpMsg = String.valueOf(isChecked);
                    CPConfig.dumpMsg = dumpMsg;
                    prefs.edit().putString("dumpmsg", dumpMsg).commit();
                }
            });

            // This switch and the next two repeat the read, attach, save pattern, each with its
            // own CPConfig field and preference key.
            final Switch SetDefaultSwitch=findViewById(R.id.SetDefaultSwitch);
            SetDefaultSwitch.setChecked(Boolean.valueOf(CPConfig.setDefault));
            SetDefaultSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    Log.i("CPSecretCodeActivity", "setDefault checked = " + isChecked);
                    String setDefault = String.valueOf(isChecked);
                    CPConfig.setDefault = setDefault;
                    prefs.edit().putString("set_default", setDefault).commit();
                }
            });
            final Switch SecurityOnlySwitch=findViewById(R.id.SecurityOnlySwitch);
            SecurityOnlySwitch.setChecked(Boolean.valueOf(CPConfig.securityOnly));
            SecurityOnlySwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    Log.i("CPSecretCodeActivity", "securityOnly checked = " + isChecked);
                    String securityOnly = String.valueOf(isChecked);
                    CPConfig.securityOnly = securityOnly;
                    prefs.edit().putString("security_only", securityOnly).commit();
                }
            });
            final Switch ReadOnlySwitch=findViewById(R.id.ReadOnlySwitch);
            ReadOnlySwitch.setChecked(Boolean.valueOf(CPConfig.readOnly));
            ReadOnlySwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    Log.i("CPSecretCodeActivity", "readOnly checked = " + isChecked);
                    String readOnly = String.valueOf(isChecked);
                    CPConfig.readOnly = readOnly;
                    prefs.edit().putString("read_only", readOnly).commit();
                }
            });
        }
        else
        {
            // GONE also removes the section's space from the layout, not just its content.
            LinearLayout layout= findViewById(R.id.Configurations);
            layout.setVisibility(View.GONE);
        }

        if (show_log)
        {
            Switch logSwitch=findViewById(R.id.LogSwitch);
            // The logging flags are booleans in CPConfig, unlike the configuration switches, but
            // they are still stored as "true" or "false" strings in the preferences.
            logSwitch.setChecked(CPConfig.logEnabled);
            logSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    Log.i("CPSecretCodeActivity", "showLog checked = " + isChecked);
                    CPConfig.logEnabled = isChecked;
                    prefs.edit().putString("show_log", String.valueOf(isChecked)).commit();
                }
            });

            Switch logParser=findViewById(R.id.ParserLogSwitch);
            // Same pattern for the parser log flag under "show_parser_log".
            logParser.setChecked(CPConfig.parserLogEnabled);
            logParser.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    Log.i("CPSecretCodeActivity", "showParserLog checked = " + isChecked);
                    CPConfig.parserLogEnabled = isChecked;
                    prefs.edit().putString("show_parser_log", String.valueOf(isChecked)).commit();
                }
            });

            Switch logDetailResult=findViewById(R.id.DetailResultLogSwitch);
            // Same pattern for the detail result flag, keyed with the spelling
            // "show_detail_reslut_log" as written.
            logDetailResult.setChecked(CPConfig.detailResultLogEnabled);
            logDetailResult.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    Log.i("CPSecretCodeActivity", "showDetailReslutLog checked = " + isChecked);
                    CPConfig.detailResultLogEnabled = isChecked;
                    prefs.edit().putString("show_detail_reslut_log", String.valueOf(isChecked)).commit();
                }
            });
        }
        else
        {
            LinearLayout layout= findViewById(R.id.LoggingSettings);
            layout.setVisibility(View.GONE);
        }

        if (show_database)
        {
            
            // The helper and a writable database are opened once, when the section is shown, and
            // the click listener captures them for later use.
            final CPProfileProvider.DatabaseHelper cpdb = new CPProfileProvider.DatabaseHelper(CPSecretCodeActivity.this);
            
            final SQLiteDatabase writableDatabase = cpdb.getWritableDatabase();
            Button resetButton =findViewById(R.id.reset);
            resetButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i("CPSecretCodeActivity", "reset click");
                    // delete returns the number of removed rows
                    int res = writableDatabase.delete("cpMessage", null, null);
                    Log.i("CPSecretCodeActivity", "reset result = " + res);
                    // A null where clause removes every row of cpMessage. The toast appears only
                    // when at least one row was removed, so resetting an empty table gives no
                    // visible feedback.
                    if(res>0){
                        Toast.makeText(v.getContext(), "Reset Successfully !", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            
        }
        else
        {
            // Without the database extra the reset button is hidden, so no database is opened on
            // this path.
            LinearLayout layout= findViewById(R.id.DatabaseReset);
            layout.setVisibility(View.GONE);
        }

    }
}
