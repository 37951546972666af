/*
 * Checks the message store's content provider through a ContentResolver, and the WBXML-to-XML
 * converter that runs before it. store inserts a row with a one-byte rawdata and the given payload
 * through CPProfileProvider.CONTENT_URI and returns the new id. The provider tests turn that id
 * into row URIs under TABLE and exercise query, update, getType and delete, then the exceptions
 * for bad URIs. The converter tests hand hex strings to parseWBxml and check the text it returns,
 * including the literal "error" for input that does not decode.
 */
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

import java.util.Arrays;

/** The rules of the message store (CPProfileProvider) and of the WBXML decoding in front of it. */
public class MessageStoreTest extends CPTestBase {

    /**
     * The table URI written out in full; a row URI appends an id to it, as in .../cpMessage/7.
     */
    static final Uri TABLE = Uri.parse("content://com.ralneza.cpclient/cpMessage");

    long store(String payload) {
        ContentValues values = new ContentValues();
        values.put("rawdata", new byte[] { 1 });
        values.put("payload", payload);
        // parseId reads the last path segment of the URI that insert returns, so it throws if
        // insert gives null or a URI without a numeric id.
        return ContentUris.parseId(app.getContentResolver().insert(CPProfileProvider.CONTENT_URI, values));
    }

    @Test
    public void providerServesTheTableAndSingleRows() {
        ContentResolver resolver = app.getContentResolver();
        store("first");
        Uri second = ContentUris.withAppendedId(TABLE, store("second"));

        // A row URI limits the query to that one row, so the count is 1 though two rows exist.
        try (Cursor c = resolver.query(second, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        ContentValues edited = new ContentValues();
        edited.put("payload", "edited");
        assertEquals(1, resolver.update(second, edited, null, null));
        // Sorted by _id, the last row is the second one inserted, which is the one just updated.
        try (Cursor c = resolver.query(TABLE, new String[] { "payload" }, null, null, "_id")) {
            c.moveToLast();
            assertEquals("edited", c.getString(0));
        }
        // The dir type names the whole table and the item type a single row.
        assertEquals("vnd.android.cursor.dir/cpMessage", resolver.getType(TABLE));
        assertEquals("vnd.android.cursor.item/cpMessage", resolver.getType(second));
        assertEquals(1, resolver.delete(second, null, null));
        // After deleting the second row only the first remains.
        assertEquals(1, storedIds().size());
    }

    @Test
    public void providerRefusesWhereWithAnIdAndUnknownUris() {
        ContentResolver resolver = app.getContentResolver();
        Uri row = ContentUris.withAppendedId(TABLE, store("first"));
        // A selection given together with a row id is refused rather than combined with the id.
        try {
            resolver.query(row, null, "payload='first'", null, null);
            fail("WHERE with an id");
        } catch (UnsupportedOperationException expected) {
        }
        // Inserts only go to the table URI; a row URI is refused with IllegalArgumentException.
        try {
            resolver.insert(row, new ContentValues());
            fail("insert into a row");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A path longer than table plus id matches no known pattern and is refused.
            resolver.query(Uri.parse("content://com.ralneza.cpclient/cpMessage/1/2"), null, null, null, null);
            fail("three segments");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void wbxmlDocumentBecomesXml() {
        // The assertions fix the output layout: a leading newline, one tab per nesting level and
        // self-closing parm elements.
        String xml = new WbxmlConverter(app).parseWBxml(SAMPLE);

        assertTrue(xml, xml.startsWith("\n<wap-provisioningdoc version=\"1.0\">\n<characteristic type=\"NAPDEF\">"
                + "\n\t<parm name=\"NAPID\" value=\"NAP1\"/>"));
        // string-table reference
        assertTrue(xml, xml.contains("<parm name=\"NAP-ADDRESS\" value=\"internet.example\"/>"));
        // value token
        assertTrue(xml, xml.contains("<parm name=\"AUTHTYPE\" value=\"PAP\"/>"));
        // code page 1
        assertTrue(xml, xml.contains("<characteristic type=\"APPLICATION\">\n\t<parm name=\"APPID\" value=\"w4\"/>"));
        // A parm with no value is written with a space before "/>", and the closing tags show that
        // this parm sits in a characteristic nested inside APPLICATION.
        assertTrue(xml, xml.contains("\t\t<parm name=\"STARTPAGE\" />\n\t</characteristic>\n</characteristic>"
                + "\n</wap-provisioningdoc>"));
    }

    @Test
    public void stringTableOfAnyLengthIsReadAtAnyOffset() {
        char[] table = new char[300]; // over 255 bytes, so its length takes two bytes: 82 2c
        Arrays.fill(table, 'x');
        // tokens[i] must be rendered as the parm name names[i]; the assertions below check each
        // pair.
        String[] entries = { "1", "3", "83", "c6" }; // each entry is the hex of its own offset
        String[] names = { "NAME", "NAP-ADDRESS", "NAPID", "AUTHNAME" };
        String[] tokens = { "07", "08", "11", "0d" };
        String body = "45c65501";
        for (int i = 0; i < entries.length; i++) {
            (entries[i] + "\0").getChars(0, entries[i].length() + 1, table, Integer.parseInt(entries[i], 16));
            // String.format pads a one-digit offset with a space, which is then replaced by 0, so
            // "1" becomes the byte 01 and each offset is written as exactly two hex digits.
            body += "87" + tokens[i] + "0683" + String.format("%2s", entries[i]).replace(' ', '0') + "01";
        }
        // The 300 table bytes sit between the length 822c and the body; the two trailing 01 END
        // tokens close the characteristic and the document, as the endsWith check confirms.
        String xml = new WbxmlConverter(app).parseWBxml(
                "030b6a822c" + SimUtils.bytesToHex(new String(table).getBytes()) + body + "0101");

        for (int i = 0; i < entries.length; i++) {
            assertTrue(xml, xml.contains("<parm name=\"" + names[i] + "\" value=\"" + entries[i] + "\"/>"));
        }
        assertTrue(xml, xml.endsWith("</characteristic>\n</wap-provisioningdoc>"));
    }

    @Test
    public void wbxmlThatDoesNotFitGivesError() {
        // A header with nothing after it.
        assertEquals("error", new WbxmlConverter(app).parseWBxml("030b6a"));
        // A string-table length of 05 with only four bytes after it.
        assertEquals("error", new WbxmlConverter(app).parseWBxml("030b6a0561620045"));
        // An empty string table followed directly by END, with no element open.
        assertEquals("error", new WbxmlConverter(app).parseWBxml("030b6a0001"));
    }
}
