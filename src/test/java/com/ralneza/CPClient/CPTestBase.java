package com.ralneza.CPClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ralneza.CPClient.stubs.TelephonyProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The phone as the start sets it up: a SIM, the APN provider stand-in, and pushes handed to the manifest's receivers. */
@RunWith(RobolectricTestRunner.class)
public abstract class CPTestBase {

    static final String IMSI = "001010123456789";

    /**
     * WBXML of: NAPDEF NAP1 "Example Internet" (APN from the string table, PAP user/secret, VALIDITY 001/01),
     * NAPDEF NAP2 "Example MMS", PXLOGICAL PX1 with PXPHYSICAL proxy.example:8080 to NAP2,
     * APPLICATION w4 "MMS" TO-PROXY PX1 ADDR http://mmsc.example/, APPLICATION w2 "Browser" with a
     * STARTPAGE RESOURCE http://www.example.com/ "Example" (both applications on code page 1).
     */
    static final String SAMPLE = "030b6a11696e7465726e65742e6578616d706c6500c54601c65501871106034e4150310001870706034578616d"
            + "706c6520496e7465726e65740001870806830001c65a01870c069a01870d0603757365720001870e0603736563726574000101c6"
            + "540187120603303031000187130603303100010101c65501871106034e4150320001870706034578616d706c65204d4d53000187"
            + "0806036d6d732e6578616d706c65000101c65101871506035058310001870706034d4d532070726f78790001c652018720060370"
            + "726f78792e6578616d706c650001872206034e4150320001c6530187230603383038300001010101c600015501873606037734"
            + "0001870706034d4d53000187390603505831000187340603687474703a2f2f6d6d73632e6578616d706c652f000101c6000155"
            + "0187360603773200018707060342726f777365720001872206034e4150310001c65901873a0603687474703a2f2f7777772e65"
            + "78616d706c652e636f6d2f0001870706034578616d706c650001871c01010101";

    Application app;
    ShadowTelephonyManager sim;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        sim = shadowOf(app.getSystemService(TelephonyManager.class));
        sim.setSubscriberId(IMSI);
        sim.setSimOperator("00101");
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        // statics live as long as the app's process: each test is a new one
        CPReceiver.msgCommit = null;
        CPReceiver.msgHandler = null;
        CPConfig.initSettings(app);
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hmac(byte[] key, String bodyHex) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return SimUtils.bytesToHex(mac.doFinal(hex(bodyHex))).toUpperCase();
    }

    /** WSP content type application/vnd.wap.connectivity-wbxml with SEC and MAC parameters. */
    static byte[] header(int sec, String mac) {
        String params = String.format("b691%02x92%s00", sec, SimUtils.bytesToHex(mac.getBytes()));
        return hex(String.format("1f%02x", params.length() / 2) + params);
    }

    /** NETWPIN: the key is the IMSI as semi-octets behind the 9 of its length. */
    static byte[] netwpin(String imsi, String bodyHex) throws Exception {
        String digits = "9" + imsi;
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < digits.length(); i += 2) {
            key.append(digits.charAt(i + 1)).append(digits.charAt(i));
        }
        return header(0x80, hmac(hex(key.toString()), bodyHex));
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intent to each receiver the manifest declares for it, as the phone does. */
    void deliver(Intent intent) throws Exception {
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
        idle();
    }

    void push(byte[] header, String bodyHex) throws Exception {
        Intent intent = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        intent.setType("application/vnd.wap.connectivity-wbxml");
        intent.putExtra("header", header);
        intent.putExtra("data", hex(bodyHex));
        deliver(intent);
    }

    /** The ids of the stored messages. */
    ArrayList<Integer> storedIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        try (Cursor c = app.getContentResolver().query(CPProfileProvider.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        }
        return ids;
    }

    Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The intent that tapping notification id starts. */
    Intent tap(int id) {
        return shadowOf(notification(id).contentIntent).getSavedIntent();
    }

    Cursor carriers(String selection) {
        return app.getContentResolver().query(Uri.parse("content://telephony/carriers"), null, selection, null, "_id");
    }
}
