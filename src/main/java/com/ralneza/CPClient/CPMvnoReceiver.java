/*
 * Receiver that turns a GetMvno broadcast into a MsgApply broadcast carrying MVNO data for a SIM
 * slot. onReceive finds the SIM's numeric operator for the requested slot and falls back to the
 * default data subscription when that is empty. It then calls isMvnoApn, which scans the current
 * APN rows for that operator and stores the type and match data of the first row matching the SIM
 * in two fields. onReceive copies those fields into the reply only when a match was found.
 */
package com.ralneza.CPClient;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.dataconnection.ApnSetting;
import com.android.internal.telephony.uicc.IccRecords;
import com.android.internal.telephony.uicc.UiccController;

import java.util.ArrayList;

public class CPMvnoReceiver extends BroadcastReceiver {

    Context context;
    
    /**
     * Written by isMvnoApn for every row it reads, so after a failed scan they hold the last row's
     * values; onReceive therefore sends empty strings unless isMvnoApn returned true.
     */
    private String mvnoType = "";
    private String mvnoMatchData = "";

    /**
     * Queries Telephony.Carriers for rows whose numeric column equals the operator and whose
     * current flag is 1, ordered by name. It tests each row against the slot's SIM records with
     * ApnSetting.mvnoMatches, and the first match stops the scan. No rows or a null cursor give
     * false; an exception is logged, the cursor is closed, and matched is returned as it stood.
     */
    public boolean isMvnoApn(Context context, String curSimNumber, int slotId) {
        boolean matched = false;

        if (CPConfig.logEnabled) {
            Log.i("[CPClient]", "[CPMvnoReceiver.java] isMvnoAPN()");
        }
        ContentResolver resolver = context.getContentResolver();
        String where = "numeric=\"" + curSimNumber + "\"";
        where += " AND current=1";

        Cursor cursor = null;
        try {
            cursor = resolver.query(Telephony.Carriers.CONTENT_URI, new String[] {
                    "_id", "name", "apn", "type", "mvno_type",
                    "mvno_match_data"
            }, where, null, "name ASC");
            
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // The slot's 3GPP records are fetched once and reused for every row.
                    IccRecords iccRecords = UiccController.getInstance().getIccRecords(slotId, UiccController.APP_FAM_3GPP);
                                        
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        String id = cursor.getString(cursor.getColumnIndex("_id"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        mvnoType = cursor.getString(cursor.getColumnIndex("mvno_type"));
                        mvnoMatchData = cursor.getString(cursor.getColumnIndex("mvno_match_data"));

                        if (ApnSetting.mvnoMatches(iccRecords, mvnoType, mvnoMatchData)) {
                            if (CPConfig.logEnabled) {
                                Log.i("[CPClient]", "[CPMvnoReceiver.java] isMvnoAPN() id: " + id
                                        + " , apnName: " + name + " , mvnoType: " + mvnoType
                                        + " , mvnoMatchData: " + mvnoMatchData);
                            }
                            matched = true;
                            break;
                        }
                        cursor.moveToNext();
                    }

                    if (!matched) {
                        if (CPConfig.logEnabled) {
                            Log.i("[CPClient]", "[CPMvnoReceiver.java] isMvnoAPN() no match pattern.");
                        }
                    }
                } else {
                    matched = false;
                    if (CPConfig.logEnabled) {
                        Log.i("[CPClient]", "[CPMvnoReceiver.java] isMvnoAPN() no records.");
                    }
                }
                // Closed on the normal path; the catch block closes it when an exception
                // interrupts the scan.
                cursor.close();
                cursor = null;
            } else {
                matched = false;
                if (CPConfig.logEnabled) {
                    Log.i("[CPClient]", "[CPMvnoReceiver.java] isMvnoAPN() null cursor.");
                }
            }
        } catch (Exception ex) {
            if (CPConfig.logEnabled) {
                Log.i("[CPClient]", "[CPMvnoReceiver.java] isMvnoAPN() happen unexpected exception.");
            }
            ex.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        }
        return matched;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();

        if (action != null) {
            if (action.equals("CPClient.intent.action.GetMvno")) {
                if (CPConfig.logEnabled) {                
                    Log.i("[CPClient]", "[CPMvnoReceiver.java] onReceive() : receive command to get mvno");
                }
                int notificationId = intent.getIntExtra("NotificationID", 0);
                // Slot defaults to 0 when the extra is absent.
                int slotId = intent.getIntExtra("slotID", 0);
                ArrayList applyData = (ArrayList) intent
                        .getSerializableExtra("ApplyData");
                
                TelephonyManager tm = (TelephonyManager) this.context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                
                String curOperator = "";
                
                // On multi-SIM devices the operator code comes from the requested slot's
                // subscription. When that is empty, both the operator and the slotId sent onward
                // switch to the default data subscription, so MsgApply names the slot that was
                // actually used.
                int subID = SimUtils.getSubscriptionId(slotId);

                if (tm != null) {
                    if (SimUtils.isMultiSimEnabled(this.context)) {
                        String operator = tm.getSimOperator(subID);
                        if (operator == null || operator.equals("")) {
                            if (CPConfig.logEnabled) {
                                Log.i("[CPClient]", "[CPMvnoReceiver.java] onReceive() : not find operator, use default.");
                            }
                            int primary = SubscriptionManager.getDefaultDataSubscriptionId();
                            slotId = SubscriptionManager.getSlotIndex(primary);
                            operator = tm.getSimOperator(primary);
                        }
                        curOperator = operator;
                    } else {
                        // On single-SIM devices the default operator is read; if the
                        // TelephonyManager is missing, curOperator stays empty.
                        curOperator = tm.getSimOperator();
                    }
                }

                Intent newIntent = new Intent("CPClient.intent.action.MsgApply");
                newIntent.setPackage("com.ralneza.CPClient");
                newIntent.putExtra("NotificationID", notificationId);
                newIntent.putExtra("ApplyData", applyData);
                newIntent.putExtra("slotID", slotId);
                // isMvnoApn must run before the two fields are read, since it is what sets them.
                boolean isMvno = isMvnoApn(this.context, curOperator, slotId);

                if (isMvno) {
                    newIntent.putExtra("mvnoType", mvnoType);
                    newIntent.putExtra("mvnoMatchData", mvnoMatchData);
                } else {
                    newIntent.putExtra("mvnoType", "");
                    newIntent.putExtra("mvnoMatchData", "");
                }
                this.context.sendBroadcast(newIntent);
            }
        }
    }
}
