/*
 * Runs pushes end to end through the CPTestBase helpers: each test passes a payload and a security
 * header, built by netwpin or hex, to push, then reads the stored message ids, the notifications
 * Robolectric recorded and the intent a notification tap would start. An accepted push leaves one
 * stored row and one notification whose tap opens CPApplyDialog, with the parsed APNs as
 * "ApplyData". Pushes that fail the security check or carry no usable document leave neither
 * behind. Further tests send boot, dismiss, package-replaced and locale-change events and check
 * what each restores or sets up.
 */
package com.ralneza.CPClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;

public class PushTest extends CPTestBase {

    @Test
    public void protectedPushIsStoredAndOffered() throws Exception {
        push(netwpin(IMSI, SAMPLE), SAMPLE);

        ArrayList<Integer> ids = storedIds();
        assertEquals(1, ids.size());
        // The shadow counts notifications still posted, so 1 means exactly one offer for the one
        // stored message.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        Intent tap = tap(ids.get(0));
        assertEquals(CPApplyDialog.class.getName(), tap.getComponent().getClassName());
        // The tap carries the stored row's id; the cast makes assertEquals compare two ints rather
        // than an Integer with an int.
        assertEquals((int) ids.get(0), tap.getIntExtra("NotificationID", 0));
        ArrayList<ApnSettings> naps = (ArrayList<ApnSettings>) tap.getSerializableExtra("ApplyData");
        // SAMPLE holds two NAPDEFs, NAP1 and NAP2, so the list has two ApnSettings.
        assertEquals(2, naps.size());
    }

    @Test
    public void pushesThatFailTheSecurityCheckAreDropped() throws Exception {
        // The header is built with an IMSI other than IMSI, so the check fails even though its
        // form is valid.
        push(netwpin("001010999999999", SAMPLE), SAMPLE);
        push(hex("b6"), SAMPLE); // no SEC/MAC while security_only is "true"
        push(hex("1f85"), SAMPLE); // ends in a length byte that continues
        push(hex("b691809241"), SAMPLE); // MAC without its zero byte
        push(hex("b691"), SAMPLE); // SEC without its value

        // None of the five pushes leaves a row or a notification behind.
        assertTrue(storedIds().isEmpty());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void messagesThatCantBeUsedAreDeleted() throws Exception {
        String unclosed = "030b6a00c55501"; // a document that never ends
        String empty = "030b6a004501"; // neither NAPDEF nor APPLICATION
        push(netwpin(IMSI, unclosed), unclosed);
        push(netwpin(IMSI, empty), empty);

        // Both carry a proper netwpin header, so the empty store shows that they were dropped for
        // their content.
        assertTrue(storedIds().isEmpty());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void napsProxiesAndApplicationsAreMapped() throws Exception {
        push(netwpin(IMSI, SAMPLE), SAMPLE);

        ArrayList<ApnSettings> naps = (ArrayList<ApnSettings>) tap(storedIds().get(0)).getSerializableExtra("ApplyData");
        ApnSettings internet = naps.get(0);
        assertEquals(Arrays.asList("NAP1", "Example Internet", "internet.example", "default", "user", "secret", "001", "01"),
                Arrays.asList(internet.id, internet.name, internet.apn, internet.type, internet.user, internet.password,
                        internet.mcc, internet.mnc));
        assertEquals(1, internet.authType); // PAP
        // NAP1 sets no proxy, so the field stays null.
        assertNull(internet.proxy);
        ApnSettings mms = naps.get(1);
        // NAP2's proxy fills both the MMS proxy fields and the general proxy fields with the same
        // host and port.
        assertEquals(Arrays.asList("NAP2", "mms", "http://mmsc.example/", "proxy.example", "8080", "proxy.example", "8080"),
                Arrays.asList(mms.id, mms.type, mms.mmsc, mms.mmsProxy, mms.mmsPort, mms.proxy, mms.port));
        // -1 is the same value the test carriers table uses as the authtype default.
        assertEquals(-1, mms.authType);

        // apps is a static list on CPParser; w4 has no URL, while w2 carries the browser and
        // bookmark data.
        assertEquals(2, CPParser.apps.size());
        assertEquals("w4", CPParser.apps.get(0).appId);
        assertNull(CPParser.apps.get(0).url);
        CPParser.AppInfo browser = CPParser.apps.get(1);
        assertEquals(Arrays.asList("w2", "Browser", "http://www.example.com/", "Example", "http://www.example.com/"),
                Arrays.asList(browser.appId, browser.appName, browser.url, browser.bookmarkName, browser.homepage));
    }

    @Test
    public void bootShowsStoredMessagesAgainAndForcesSecurityOnly() throws Exception {
        push(netwpin(IMSI, SAMPLE), SAMPLE);
        int id = storedIds().get(0);
        // Cancelled so that the notification read after boot must have been posted again by the
        // boot handler.
        app.getSystemService(NotificationManager.class).cancelAll();
        // Set to false so that the boot handler's switch back to true can be seen.
        CPConfig.putPreference(app, "security_only", "false");

        deliver(new Intent("android.intent.action.BOOT_COMPLETED"));

        assertEquals(CPApplyDialog.class.getName(), tap(id).getComponent().getClassName());
        // Read from the dm_cp_file preferences rather than from CPConfig, to check the value that
        // was written.
        assertEquals("true", app.getSharedPreferences("dm_cp_file", 0).getString("security_only", null));
    }

    @Test
    public void dismissedNotificationComesBackAfterTheInterval() throws Exception {
        push(netwpin(IMSI, SAMPLE), SAMPLE);
        int id = storedIds().get(0);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The delete intent is what fires when the user dismisses the notification; sending it
        // here acts as that dismissal.
        android.app.PendingIntent dismissed = notification(id).deleteIntent;
        // The notification is cancelled first, so any later tap must come from a repost.
        nm.cancel(id);

        long before = System.currentTimeMillis();
        dismissed.send();
        idle();
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // 900 seconds, the same figure the settings screen shows as auto_check_interval, converted
        // to milliseconds.
        assertTrue(alarm.getTriggerAtMs() >= before + 900 * 1000);
        // Firing the alarm by hand runs the reminder at once instead of waiting out the interval.
        alarm.operation.send();
        idle();

        ArrayList<ApnSettings> naps = (ArrayList<ApnSettings>) tap(id).getSerializableExtra("ApplyData");
        // The reposted notification rebuilds its apply data from the store; NAP2's name comes back
        // as Example MMS.
        assertEquals("Example MMS", naps.get(1).name);
    }

    @Test
    public void packageReplacedInitialisesTheApp() throws Exception {
        // The package: URI names this app's own package.
        deliver(new Intent("android.intent.action.PACKAGE_REPLACED", Uri.parse("package:com.ralneza.CPClient")));

        // Both static fields are set by the app's initialisation.
        assertNotNull(CPReceiver.msgCommit);
        assertNotNull(CPReceiver.msgHandler);
    }

    @Test
    public void localeChangeRecreatesTheChannel() throws Exception {
        deliver(new Intent("android.intent.action.LOCALE_CHANGED"));

        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("CP_Notification");
        // The channel name is checked against R.string.no_imsi as resolved in the current locale.
        assertEquals(app.getString(R.string.no_imsi), channel.getName().toString());
    }
}
