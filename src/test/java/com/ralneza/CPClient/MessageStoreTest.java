package com.ralneza.CPClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

/** The rules of the message store (CPProfileProvider) and of the WBXML decoding in front of it. */
public class MessageStoreTest extends CPTestBase {

    static final Uri TABLE = Uri.parse("content://com.ralneza.cpclient/cpMessage");

    long store(String payload) {
        ContentValues values = new ContentValues();
        values.put("rawdata", new byte[] { 1 });
        values.put("payload", payload);
        return ContentUris.parseId(app.getContentResolver().insert(CPProfileProvider.CONTENT_URI, values));
    }

    @Test
    public void providerServesTheTableAndSingleRows() {
        ContentResolver resolver = app.getContentResolver();
        store("first");
        Uri second = ContentUris.withAppendedId(TABLE, store("second"));

        try (Cursor c = resolver.query(second, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        ContentValues edited = new ContentValues();
        edited.put("payload", "edited");
        assertEquals(1, resolver.update(second, edited, null, null));
        try (Cursor c = resolver.query(TABLE, new String[] { "payload" }, null, null, "_id")) {
            c.moveToLast();
            assertEquals("edited", c.getString(0));
        }
        assertEquals("vnd.android.cursor.dir/cpMessage", resolver.getType(TABLE));
        assertEquals("vnd.android.cursor.item/cpMessage", resolver.getType(second));
        assertEquals(1, resolver.delete(second, null, null));
        assertEquals(1, storedIds().size());
    }

    @Test
    public void providerRefusesWhereWithAnIdAndUnknownUris() {
        ContentResolver resolver = app.getContentResolver();
        Uri row = ContentUris.withAppendedId(TABLE, store("first"));
        try {
            resolver.query(row, null, "payload='first'", null, null);
            fail("WHERE with an id");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.insert(row, new ContentValues());
            fail("insert into a row");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.query(Uri.parse("content://com.ralneza.cpclient/cpMessage/1/2"), null, null, null, null);
            fail("three segments");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void wbxmlDocumentBecomesXml() {
        String xml = new WbxmlConverter(app).parseWBxml(SAMPLE);

        assertTrue(xml, xml.startsWith("\n<wap-provisioningdoc version=\"1.0\">\n<characteristic type=\"NAPDEF\">"
                + "\n\t<parm name=\"NAPID\" value=\"NAP1\"/>"));
        // string-table reference
        assertTrue(xml, xml.contains("<parm name=\"NAP-ADDRESS\" value=\"internet.example\"/>"));
        // value token
        assertTrue(xml, xml.contains("<parm name=\"AUTHTYPE\" value=\"PAP\"/>"));
        // code page 1
        assertTrue(xml, xml.contains("<characteristic type=\"APPLICATION\">\n\t<parm name=\"APPID\" value=\"w4\"/>"));
        assertTrue(xml, xml.contains("\t\t<parm name=\"STARTPAGE\" />\n\t</characteristic>\n</characteristic>"
                + "\n</wap-provisioningdoc>"));
    }

    @Test
    public void wbxmlThatDoesNotFitGivesError() {
        assertEquals("error", new WbxmlConverter(app).parseWBxml("030b6a"));
        assertEquals("error", new WbxmlConverter(app).parseWBxml("030b6a0561620045"));
        assertEquals("error", new WbxmlConverter(app).parseWBxml("030b6a0001"));
    }
}
