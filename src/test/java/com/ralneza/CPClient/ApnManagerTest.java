/*
 * Checks how ApnManager.commitAll writes NAPs into the carriers table. A NAP whose name is already
 * present updates that row, and a new mms NAP strips mms from the rows already there. Several mms
 * NAPs from one call all stay, and the read_only setting marks the rows. The helpers build a NAP,
 * commit it alone, insert an operator row for the SIM's operator, and read every row back as
 * name=value; in _id order.
 */
package com.ralneza.CPClient;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class ApnManagerTest extends CPTestBase {

    ApnSettings nap(String name, String apn, String type) {
        ApnSettings nap = new ApnSettings();
        nap.name = name;
        nap.apn = apn;
        nap.type = type;
        return nap;
    }

    /**
     * Builds an ApnManager with the app before each static commitAll call, the order every test
     * here keeps.
     */
    void commit(ApnSettings nap) {
        new ApnManager(app);
        ApnManager.commitAll(new ArrayList<ApnSettings>(Arrays.asList(nap)), 0);
    }

    void operatorRow(String name, String type) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("numeric", "00101");
        row.put("current", 1);
        row.put("type", type);
        app.getContentResolver().insert(Uri.parse("content://telephony/carriers"), row);
    }

    String rows(String column) {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = carriers(null)) {
            while (c.moveToNext()) {
                rows.append(c.getString(c.getColumnIndex("name"))).append('=')
                        .append(c.getString(c.getColumnIndex(column))).append(';');
            }
        }
        return rows.toString();
    }

    @Test
    public void apnWithTheSameNameIsUpdated() {
        commit(nap("Internet", "old.example", "default"));
        commit(nap("Internet", "new.example", "default"));
        assertEquals("Internet=new.example;", rows("apn"));

        // A null type still reaches the existing row by its name.
        commit(nap("Internet", "newer.example", null));
        assertEquals("Internet=newer.example;", rows("apn"));
    }

    @Test
    public void newMmsApnReplacesTheOlderMmsTypes() {
        operatorRow("Combined", "default,mms");
        operatorRow("Old MMS", "mms");
        operatorRow("Internet", "default");

        commit(nap("New MMS", "mms.example", "mms"));

        // The combined row keeps only default, and the row typed only mms is gone.
        assertEquals("Combined=default;Internet=default;New MMS=mms;", rows("type"));
    }

    @Test
    public void mmsApnsOfOneMessageAreAllKept() {
        new ApnManager(app);
        ApnManager.commitAll(new ArrayList<ApnSettings>(Arrays.asList(
                nap("MMS 1", "mms1.example", "mms"), nap("MMS 2", "mms2.example", "mms"))), 0);

        assertEquals("MMS 1=mms;MMS 2=mms;", rows("type"));
    }

    @Test
    public void readOnlySettingMarksTheRows() {
        // initSettings runs after putPreference, so CPConfig holds the new value before the
        // commit.
        CPConfig.putPreference(app, "read_only", "true");
        CPConfig.initSettings(app);

        commit(nap("Internet", "internet.example", "default"));

        assertEquals("Internet=1;", rows("read_only"));
    }
}
