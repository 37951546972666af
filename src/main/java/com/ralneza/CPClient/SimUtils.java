/*
 * Telephony and general helpers for CPClient: they map a SIM slot to a subscription id, choose the
 * slot whose subscriber passes a network PIN check, report multi-SIM support, hex-encode bytes and
 * register a notification channel. getSlotId uses getSubscriptionId and isMultiSimEnabled, and
 * ApnManager calls getSubscriptionId and isMultiSimEnabled directly.
 */
package com.ralneza.CPClient;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class SimUtils {

    private static final String CP_TAG = "[CPClient]";

    /**
     * Returns the first subscription on the slot that SubscriptionManager maps to a valid phone
     * id, or INVALID_SUBSCRIPTION_ID when the slot has none.
     */
    public static int getSubscriptionId(int reqId) {
        int subID;
        int[] subIds = SubscriptionManager.getSubId(reqId);
        if (subIds == null || subIds.length == 0) {
            subID = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        } else {
            subID = SubscriptionManager.INVALID_SUBSCRIPTION_ID;

            for (int i : subIds) {
                int phoneId = SubscriptionManager.getPhoneId(i);
                // Skips subscriptions that have no phone id, so a listed but inactive subscription
                // is not returned.
                if (phoneId != SubscriptionManager.INVALID_SIM_SLOT_INDEX) {
                    subID = i;
                    break;
                }
            }
        }
        if (CPConfig.logEnabled) {
            Log.i(CP_TAG, "[CPUtils.java] getScriptionId(): " + subID);
        }
        return subID;
    }

    /**
     * On a multi-SIM device, checks the network PIN against the subscriber id of each slot that
     * has a subscription. Slot 0 is preferred when both pass, and the default data slot is used
     * when neither passes. Without multi-SIM it always returns 0 and runs no PIN check.
     */
    public static int getSlotId(Context context, String netwReqInfoPinCodeType, byte[] netwReqInfoPinCode) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int slotid = 0;
        
        if (isMultiSimEnabled(context)) {
            
        boolean isSim1Active = false;
        boolean isSim2Active = false;
        
        /* Check Sim1 is active or not */
        if (getSubscriptionId(0) != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {            
            // getSubscriptionId is called twice per slot here, once for the check and once for the
            // subscriber id lookup.
            isSim1Active = CPCheckPinCodeDialog.checkNetwPin(context, netwReqInfoPinCodeType, netwReqInfoPinCode,
            tm.getSubscriberId(getSubscriptionId(0)));     
        }            

        /* Check Sim2 is active or not */
        if (getSubscriptionId(1) != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            isSim2Active = CPCheckPinCodeDialog.checkNetwPin(context, netwReqInfoPinCodeType, netwReqInfoPinCode,
            tm.getSubscriberId(getSubscriptionId(1)));               
        }
        if (CPConfig.logEnabled) {
            Log.i(CP_TAG, "[CPUtils.java] getSlotID() : Sim1_result: " + isSim1Active + " , Sim2_result: " + isSim2Active);
            Log.i(CP_TAG, "[CPUtils.java] getSlotID() : Default SlotID is: " + SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId()));
        }
        if (isSim1Active) {
            slotid = 0;
        } else if (isSim2Active) {
            slotid = 1;
        } else {
            if (CPConfig.logEnabled) {
                Log.i(CP_TAG, "[CPUtils.java] getSlotID() : Unknown slot ID, use default.");
            }
            // Falls back to the slot of the default data subscription, which may be an invalid
            // slot index if that subscription has no slot.
            slotid = SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
        }
        }
        return slotid;
    }
    /**
     * Encodes each byte as two lowercase hex digits, high nibble first: bytes 0x0A and 0xFF give
     * "0aff". A null array gives null and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return null;
        
        char[] hexArray = "0123456789abcdef".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns negative bytes into 0 to 255, so -1 becomes 255 and maps to
            // "ff", not to a negative index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns false when the telephony service is not available, so callers take the single-SIM
     * path.
     */
    public static boolean isMultiSimEnabled(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean bResult = false;
        if (telephonyManager == null) {
            if (CPConfig.logEnabled) {  
                Log.e(CP_TAG, "[CPUtils.java] isMultiSimEnabled() : TelephonyManager is not available.");
            }  
        } else {
            bResult = telephonyManager.isMultiSimEnabled();
        }
        return bResult;
    }
    /**
     * Registers the notification channel used for CP notifications.
     */
    public static void createNotificationChannel(Context context) {
        // Registers channel "CP_Notification" at default importance, named by the no_imsi string
        // resource. Notifications posted to this id need the channel to exist first.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        NotificationChannel notificationChannel = new NotificationChannel("CP_Notification",
                    context.getText(R.string.no_imsi), NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);            
    }
}
