/*
 * Runs one provisioning push through the app under Robolectric and prints the result. It gives the
 * shadow TelephonyManager a subscriber id, SIM operator and operator name from system properties,
 * and registers TelephonyProvider under the authority telephony. It reads the push file into two
 * hex strings that become the header and data extras of a WAP_PUSH_RECEIVED intent. The intent
 * goes to every receiver the package manager matches for it, then the main looper is drained. Each
 * active notification is printed with its title, its text, the activity its tap starts and the
 * NAPs in that intent's ApplyData extra.
 */
package com.ralneza.CPClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.ralneza.CPClient.stubs.TelephonyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the phone's part of receiving a provisioning push, on Robolectric. It puts in the SIM
 * (-Dcp.imsi, -Dcp.operator, -Dcp.operatorName), registers the APN provider stand-in, hands the push
 * read from -Dcp.push (the WSP header's hex, then the WBXML body's hex) to the receiver that the
 * manifest declares for it, and prints the notifications that the app posted.
 */
@RunWith(RobolectricTestRunner.class)
public class PushStart {

    @Test
    public void receivePush() throws Exception {
        // Sends android.util.Log output to standard output, so the app's log lines appear among
        // the printed results.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager sim = shadowOf(app.getSystemService(TelephonyManager.class));
        sim.setSubscriberId(System.getProperty("cp.imsi", "001010123456789"));
        sim.setSimOperator(System.getProperty("cp.operator", "00101"));
        sim.setSimOperatorName(System.getProperty("cp.operatorName", "CP Test"));
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");

        List<String> hex = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("cp.push", "src/example/resources/netwpin-push.hex")))) {
            // Blank lines and lines starting with # are skipped, but the # test looks at the
            // untrimmed line, so an indented # line is kept as data.
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                hex.add(line.trim());
            }
        }
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        push.setType("application/vnd.wap.connectivity-wbxml");
        // Only the first two kept lines are used, header first and then body; a file with fewer
        // throws IndexOutOfBoundsException.
        push.putExtra("header", bytes(hex.get(0)));
        push.putExtra("data", bytes(hex.get(1)));
        // Receivers are built by reflection with their no-argument constructor and called
        // directly, so each onReceive finishes before the next starts.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(push, 0)) {
            System.out.println("WAP push handed to " + r.activityInfo.name);
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, push);
        }
        // Runs the work the receivers posted to the main looper, so anything that work posts is in
        // place before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();

        StatusBarNotification[] posted = app.getSystemService(NotificationManager.class).getActiveNotifications();
        System.out.println(posted.length + " notification(s) posted");
        for (StatusBarNotification n : posted) {
            Notification notification = n.getNotification();
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("#" + n.getId() + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            System.out.println("  tap opens " + tap.getComponent().getClassName() + " with:");
            for (ApnSettings nap : (ArrayList<ApnSettings>) tap.getSerializableExtra("ApplyData")) {
                System.out.println("  " + nap.id + " \"" + nap.name + "\" apn=" + nap.apn + " type=" + nap.type
                        + " proxy=" + nap.proxy + ":" + nap.port + " mmsc=" + nap.mmsc);
            }
        }
    }

    /**
     * Two hex digits make one byte, so "ff" parses to 255 and the cast stores -1; an odd last
     * digit is dropped by the integer division, and a non-hex digit throws NumberFormatException.
     */
    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
