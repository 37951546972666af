/*
 * Stand-in for the phone's APN provider (authority "telephony"), which Robolectric doesn't have.
 * A small SQLite table of carriers with the columns CPClient writes and selects on, and
 * carriers/preferapn/subId/N: an update stores apn_id as that subscription's preferred APN,
 * a query returns that APN's row. Register it with Robolectric.setupContentProvider.
 */
package com.ralneza.CPClient.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

public class TelephonyProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        helper = new SQLiteOpenHelper(context, "telephony.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " numeric TEXT, mcc TEXT, mnc TEXT, apn TEXT, user TEXT, password TEXT,"
                        + " proxy TEXT, port TEXT, mmsproxy TEXT, mmsport TEXT, mmsc TEXT, type TEXT,"
                        + " authtype INTEGER DEFAULT -1, current INTEGER, protocol TEXT,"
                        + " mvno_type TEXT DEFAULT '', mvno_match_data TEXT DEFAULT '',"
                        + " read_only INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE preferapn (sub_id INTEGER PRIMARY KEY, apn_id INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    // the subscription of carriers/preferapn/subId/N, null for carriers itself
    private static String preferredSubId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 4 && segments.get(1).equals("preferapn") && segments.get(2).equals("subId")) {
            return segments.get(3);
        }
        if (segments.size() == 1 && segments.get(0).equals("carriers")) {
            return null;
        }
        // Only carriers and carriers/preferapn/subId/N are known here; a row URI such as
        // carriers/5 throws, while the platform provider serves single rows.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String subId = preferredSubId(uri);
        if (subId != null) {
            return db.query("carriers", projection, "_id = (SELECT apn_id FROM preferapn WHERE sub_id = ?)",
                    new String[] { subId }, null, null, null);
        }
        return db.query("carriers", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        preferredSubId(uri);
        long id = helper.getWritableDatabase().insert("carriers", null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String subId = preferredSubId(uri);
        if (subId != null) {
            ContentValues preferred = new ContentValues();
            preferred.put("sub_id", subId);
            preferred.put("apn_id", values.getAsLong("apn_id"));
            db.insertWithOnConflict("preferapn", null, preferred, SQLiteDatabase.CONFLICT_REPLACE);
            return 1;
        }
        return db.update("carriers", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A delete on preferapn/subId/N deletes carriers rows in this stub, whereas the platform
        // provider clears that subscription's preferred APN.
        preferredSubId(uri);
        return helper.getWritableDatabase().delete("carriers", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the platform provider returns a MIME type for its carrier
        // URIs.
        return null;
    }
}
