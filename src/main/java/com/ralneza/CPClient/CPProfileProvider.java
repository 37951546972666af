package com.ralneza.CPClient;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Content provider storing received client provisioning messages.
 */

public class CPProfileProvider extends ContentProvider
{
    private SQLiteOpenHelper dbHelper;
    public static final Uri CONTENT_URI = Uri.parse("content://com.ralneza.cpclient/cpMessage?notify = false");
    public static final String[] COLUMNS = { "_id", "mMAC","security", "rawdata","payload" };

    /**
     * Database helper for the provisioning message store.
     */

    public static class DatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Constructs a new DatabaseHelper.
         */

        public DatabaseHelper(Context context)
        {
            super(context, "OMACP_profile.db", null, 1);
        }

        /**
         * Creates the cpMessage table.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("Create table cpMessage ( _id INTEGER PRIMARY KEY autoincrement, "
                    + "mMAC TEXT, "
                    + "security TEXT, "
                    + "rawdata BLOB NOT NULL, "
                    + "payload TEXT NOT NULL"
                    + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS cpMessage");
            onCreate(db);
        }
    }

    /**
     * Parameters for Uri entry points (tables) in this provider.
     */
    static class UriParams
    {
        public final String table;
        public final String selection;
        public final String[] selectionArgs;

        /**
         * Analyzes a Uri and provides some standard information about the Uri.
         *
         * @param uri A URI to analyze.
         *
         * @throws IllegalArgumentException if the Uri is invalid.
         */
        UriParams(Uri uri)
        {
            if (uri.getPathSegments().size() == 1)
            {
                // In the case of '/table', just use the parameters as they are.
                table = uri.getPathSegments().get(0);
                selection = null;
                selectionArgs = null;
            }
            else
            {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }

        /**
         * Analyzes a URI and some arguments and converts them into
         * other parameters.
         *
         * @param uri A URI to analyze.
         * @param selectionArg A SQL 'selection' argument.
         * @param selectionArgsArg A SQL 'selection' args argument.
         *
         * @throws IllegalArgumentException if the Uri is invalid.
         * @throws UnsupportedOperationException if you're doing a per-item
         *                                       query with a WHERE clause.
         */

        UriParams(Uri uri, String selectionArg, String[] selectionArgsArg)
        {
            if (uri.getPathSegments().size() == 1)
            {
                // In the case of '/table', just use the parameters as they are.
                table = uri.getPathSegments().get(0);
                selection = selectionArg;
                selectionArgs = selectionArgsArg;
            }
            else if (uri.getPathSegments().size() == 2)
            {
                // In the case of '/table/id', we will have to add the ID as a 'where'
                // constraint, but only if there was no WHERE clause in the query.
                if (!TextUtils.isEmpty(selectionArg))
                {
                    throw new UnsupportedOperationException(
                            "WHERE clause not supported: " + uri);
                }
                table = uri.getPathSegments().get(0);
                selection = "_id=" + ContentUris.parseId(uri);
                selectionArgs = null;
            }
            else
            {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }
    }

    @Override public String getType(Uri uri)
    {
        UriParams params = new UriParams(uri, null, null);
        return TextUtils.isEmpty(params.selection) ? "vnd.android.cursor.dir/" + params.table
                : "vnd.android.cursor.item/" + params.table;
    }

    @Override
    public boolean onCreate()
    {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder)
    {
        UriParams u = new UriParams(uri, selection, selectionArgs);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(u.table);

        Cursor c = qb.query(dbHelper.getWritableDatabase(), projectionIn, u.selection, u.selectionArgs,
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        UriParams u = new UriParams(uri, selection, selectionArgs);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db.update(u.table, values, u.selection, u.selectionArgs);
        return count;
    }

    @Override public Uri insert(Uri uri, ContentValues values)
    {
        UriParams u = new UriParams(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId = db.insert(u.table, null, values);
        return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        UriParams u = new UriParams(uri, selection, selectionArgs);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db.delete(u.table, u.selection, u.selectionArgs);
        return count;
    }
}
