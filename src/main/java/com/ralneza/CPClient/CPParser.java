/*
 * Parses the XML form of a provisioning message with a DOM parser into a list of ApnSettings and a
 * list of AppInfo, then posts the notification that offers to apply them. parseWapPush first sorts
 * the root's characteristic children into NAPDEFs, logical proxies and applications. Only then
 * does it link proxies and the MMS application to NAPs by id, so either may come before the NAP it
 * names. A message that fails to parse, or has neither NAPDEF nor APPLICATION, gets a
 * MsgSyntaxError broadcast instead of a notification.
 */
package com.ralneza.CPClient;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Turns the XML text that WbxmlConverter makes of a stored message into the NAPs to apply and
 * the applications' bookmarks, and shows the notification that opens CPApplyDialog.
 */
public class CPParser {

    private static final String CP_TAG = "[CPClient]";

    /**
     * One is made per RESOURCE of an APPLICATION, or one with only appId and appName when the
     * application has none; homepage is set only for a STARTPAGE resource.
     */
    public static class AppInfo {
        public String appId;
        public String appName;
        public String homepage;
        public String url;
        public String bookmarkName;
    }

    // the applications of the message parsed last; ApnManager.saveBookmarks reads them
    public static ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

    private Context context;

    public CPParser(Context context) {
        this.context = context;
    }

    public void parseWapPush(int notificationId, String xml) {
        if (CPConfig.logEnabled) {
            Log.i(CP_TAG, "[CPParser.java] parseWapPush() : notification id = " + notificationId);
        }
        if ("true".equals(CPConfig.dumpMsg)) {
            Log.i(CP_TAG, "[CPParser.java] parseWapPush() : message = " + xml);
        }

        ArrayList<ApnSettings> naps = new ArrayList<ApnSettings>();
        // Keyed by NAPID; if a NAPID repeats, naps keeps both NAPs but this map keeps only the
        // later one, so links go to it.
        HashMap<String, ApnSettings> napById = new HashMap<String, ApnSettings>();
        // PROXY-ID -> { PXADDR, PORTNBR, TO-NAPID }
        HashMap<String, String[]> proxies = new HashMap<String, String[]>();
        ArrayList<Element> applications = new ArrayList<Element>();
        ArrayList<AppInfo> newApps = new ArrayList<AppInfo>();
        try {
            Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            for (Element c : children(doc)) {
                String type = c.getAttribute("type");
                if (type.equals("NAPDEF")) {
                    ApnSettings nap = readNap(c);
                    naps.add(nap);
                    napById.put(nap.id, nap);
                } else if (type.equals("PXLOGICAL")) {
                    readProxy(c, proxies);
                } else if (type.equals("APPLICATION")) {
                    applications.add(c);
                }
            }
        } catch (Exception e) {
            if (CPConfig.logEnabled) {
                Log.e(CP_TAG, "[CPParser.java] parseWapPush() : message can't be parsed: " + e);
            }
            // Anything read before the failure is dropped, so the syntax-error branch below is
            // taken.
            naps.clear();
            applications.clear();
        }

        // Returning here leaves the static apps list from the previous message untouched; a
        // message with only a PXLOGICAL takes this branch.
        if (naps.isEmpty() && applications.isEmpty()) {
            if (CPConfig.logEnabled) {
                Log.e(CP_TAG, "[CPParser.java] parseWapPush() : no NAPDEF or APPLICATION, syntax error");
            }
            Intent intent = new Intent("CPClient.intent.action.MsgSyntaxError");
            intent.setPackage("com.ralneza.CPClient");
            intent.putExtra("NotificationID", notificationId);
            context.sendBroadcast(intent);
            return;
        }

        // Each proxy gives its address and port to the NAP named by its TO-NAPID, and a proxy
        // naming no known NAP is ignored. When two proxies name one NAP, HashMap iteration order,
        // not message order, decides which values stay.
        for (String[] proxy : proxies.values()) {
            ApnSettings nap = napById.get(proxy[2]);
            if (nap != null) {
                nap.proxy = proxy[0];
                nap.port = proxy[1];
            }
        }

        for (Element application : applications) {
            String appId = parm(application, "APPID");
            String appName = parm(application, "NAME");
            // Only the w4 application changes a NAP: the one named by the TO-NAPID of its TO-PROXY
            // proxy, or else by its own TO-NAPID. With TO-PROXY PX1, whose physical proxy points
            // at NAP2, NAP2 becomes type mms and takes ADDR as mmsc. It also gets PX1's address
            // and port as mmsProxy and mmsPort, and keeps them as proxy and port too.
            if ("w4".equals(appId)) {
                String[] proxy = proxies.get(parm(application, "TO-PROXY"));
                String napId = proxy != null ? proxy[2] : parm(application, "TO-NAPID");
                ApnSettings nap = napById.get(napId);
                if (nap != null) {
                    nap.type = "mms";
                    nap.mmsc = parm(application, "ADDR");
                    if (proxy != null) {
                        nap.mmsProxy = proxy[0];
                        nap.mmsPort = proxy[1];
                    }
                }
            }
            boolean hasResource = false;
            for (Element resource : children(application)) {
                if (!resource.getAttribute("type").equals("RESOURCE")) {
                    continue;
                }
                hasResource = true;
                AppInfo app = new AppInfo();
                app.appId = appId;
                app.appName = appName;
                app.url = parm(resource, "URI");
                app.bookmarkName = parm(resource, "NAME");
                // parm returns "" for a STARTPAGE without a value, so the parm's presence alone
                // marks the homepage.
                if (parm(resource, "STARTPAGE") != null) {
                    app.homepage = app.url;
                }
                newApps.add(app);
            }
            if (!hasResource) {
                AppInfo app = new AppInfo();
                app.appId = appId;
                app.appName = appName;
                newApps.add(app);
            }
        }
        apps = newApps;

        // Every NAP that no w4 application made mms falls back to type default.
        for (ApnSettings nap : naps) {
            if (nap.type == null) {
                nap.type = "default";
            }
        }
        // maxProfiles is a string setting, and a non-number throws NumberFormatException. The
        // first NAPs in message order are kept: three NAPs with a limit of 2 lose the third, and a
        // limit of 0 posts a notification with an empty list.
        int maxProfiles = Integer.parseInt(CPConfig.maxProfiles);
        while (naps.size() > maxProfiles) {
            naps.remove(naps.size() - 1);
        }

        showApplyNotification(context, naps, notificationId);
    }

    /**
     * Posts a notification, replacing any with the same id. Its tap starts CPApplyDialog, and
     * dismissing it broadcasts MsgNotHandle within this package; both carry the id and the NAPs as
     * ApplyData. Being static, it can post without a parse.
     */
    public static void showApplyNotification(Context context, ArrayList<ApnSettings> naps, int notificationId) {
        if (CPConfig.logEnabled) {
            Log.i(CP_TAG, "[CPParser.java] showApplyNotification() : notification id = " + notificationId);
        }
        SimUtils.createNotificationChannel(context);

        Intent applyIntent = new Intent(context, CPApplyDialog.class);
        applyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applyIntent.putExtra("NotificationID", notificationId);
        applyIntent.putExtra("ApplyData", naps);

        Intent notHandleIntent = new Intent("CPClient.intent.action.MsgNotHandle");
        notHandleIntent.setPackage("com.ralneza.CPClient");
        notHandleIntent.putExtra("NotificationID", notificationId);
        notHandleIntent.putExtra("ApplyData", naps);

        // Using notificationId as the request code keeps the PendingIntents of different messages
        // apart. FLAG_UPDATE_CURRENT swaps in new extras when the same id is posted again, and
        // FLAG_IMMUTABLE states the mutability that Android 12 and later require.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Notification notification = new Notification.Builder(context, "CP_Notification")
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(context.getString(R.string.alert_dialog_title))
                .setContentText(context.getString(R.string.alert_dialog_msg))
                .setContentIntent(PendingIntent.getActivity(context, notificationId, applyIntent, flags))
                .setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, notHandleIntent, flags))
                .build();
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.notify(notificationId, notification);
    }

    private ApnSettings readNap(Element napdef) {
        ApnSettings nap = new ApnSettings();
        nap.id = parm(napdef, "NAPID");
        nap.name = parm(napdef, "NAME");
        nap.apn = parm(napdef, "NAP-ADDRESS");
        for (Element c : children(napdef)) {
            String type = c.getAttribute("type");
            if (type.equals("NAPAUTHINFO")) {
                List<String> authTypes = Arrays.asList(context.getResources().getStringArray(R.array.auth_types));
                // authType is the position of AUTHTYPE in R.array.auth_types, or -1 when AUTHTYPE
                // is missing or not in that array.
                nap.authType = authTypes.indexOf(parm(c, "AUTHTYPE"));
                nap.user = parm(c, "AUTHNAME");
                nap.password = parm(c, "AUTHSECRET");
            } else if (type.equals("VALIDITY")) {
                nap.mcc = parm(c, "COUNTRY");
                nap.mnc = parm(c, "NETWORK");
            }
        }
        return nap;
    }

    /**
     * Stores one entry under the logical PROXY-ID for each PXPHYSICAL, so with several physical
     * proxies only the last remains. A physical PORT wins over the logical one: a logical PORTNBR
     * of 8080 and a physical proxy without a PORT give 8080.
     */
    private static void readProxy(Element pxlogical, HashMap<String, String[]> proxies) {
        String port = portOf(pxlogical);
        for (Element physical : children(pxlogical)) {
            if (physical.getAttribute("type").equals("PXPHYSICAL")) {
                String physicalPort = portOf(physical);
                proxies.put(parm(pxlogical, "PROXY-ID"), new String[] {
                        parm(physical, "PXADDR"), physicalPort != null ? physicalPort : port,
                        parm(physical, "TO-NAPID") });
            }
        }
    }

    /**
     * Returns the PORTNBR of the first direct PORT child, or null when there is no PORT or that
     * PORT has no PORTNBR.
     */
    private static String portOf(Element characteristic) {
        for (Element c : children(characteristic)) {
            if (c.getAttribute("type").equals("PORT")) {
                return parm(c, "PORTNBR");
            }
        }
        return null;
    }

    // null when the parm is absent, "" when it has no value
    private static String parm(Element characteristic, String name) {
        for (Node n = characteristic.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("parm")
                    && ((Element) n).getAttribute("name").equals(name)) {
                return ((Element) n).getAttribute("value");
            }
        }
        return null;
    }

    private static List<Element> children(Element parent) {
        ArrayList<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("characteristic")) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
