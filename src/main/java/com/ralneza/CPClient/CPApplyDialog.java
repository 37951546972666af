/*
 * Shows a confirmation dialog for a received provisioning message, identified by the
 * NotificationID extra, with Apply, Cancel and Later choices. Apply needs a ready SIM. It then
 * runs checkPinCodeStatus, which reads the message's mac, security and raw data from
 * CPProfileProvider into static fields, and checkMessageSecurity, which validates those fields.
 * After both checks pass, it either starts CPCheckPinCodeDialog to ask for a PIN or broadcasts
 * GetMvno with the settings list and SIM slot. Cancel broadcasts MsgDelete, and Later broadcasts
 * MsgPostPone with the data; both dismiss the notification.
 */
package com.ralneza.CPClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class CPApplyDialog extends Activity {
	/**
	 * mac, security and rawData are filled by checkPinCodeStatus and then read by
	 * checkMessageSecurity and the Apply handler, so the status check has to run first.
	 */
	private static String mac = "";
	private static String security = "";
	private static byte[] rawData;
	/**
	 * Security value that is validated against the SIM's subscriber id and needs no PIN dialog.
	 */
	private static   String netwpinSecurity      = "netwpin";
	Intent intent;
	/**
	 * Set true whenever the stored message uses the netwpin security value.
	 */
	private boolean pinAccepted = false;
	Context context;
	NotificationManager notificationManager;
	
	/**
	 * Looks up the stored message by id; if several rows match, the last row's values are kept.
	 * Unprotected messages (mac or security null) give -1 when securityOnly is "true" and 1 when
	 * it is "false". Messages using netwpin give 1, and any other security value gives 2. A
	 * securityOnly setting that is neither string also gives -1.
	 */
	private int checkPinCodeStatus(Context context,int NotificationID) {
      // Return -1 = error
      // Return 1 = not need check
      // Return 2 = need check
      int NeedCheck = -1;
      // The id is concatenated into the selection, so notification 7 gives "_id=7".
      String  selectionMsgTp      = "_id"  + "=" + NotificationID;
      
      Cursor CursorPinCodeStatus = context.getContentResolver().query(CPProfileProvider.CONTENT_URI, null, selectionMsgTp, null, null);

      if (CursorPinCodeStatus == null){ // Database is unavailable
          if (CPConfig.logEnabled) {
              Log.i("[CPClient]", "[CPApplyDialog.java] isNeedCheckPinCode() :  cursor is unavailable, return");
          }
          return NeedCheck;
      }
 
      if (CursorPinCodeStatus.getCount() > 0) { // Query is Data exist?
          CursorPinCodeStatus.moveToFirst();
          
          // moveToFirst has already positioned the cursor, so the loop body runs before the first
          // moveToNext.
          do{
              mac = CursorPinCodeStatus.getString(CursorPinCodeStatus.getColumnIndex("mMAC"));
              security = CursorPinCodeStatus.getString(CursorPinCodeStatus.getColumnIndex("security"));
              rawData = CursorPinCodeStatus.getBlob(CursorPinCodeStatus.getColumnIndex("rawdata"));
          } while (CursorPinCodeStatus.moveToNext());
          
          CursorPinCodeStatus.close();
          
          if (CPConfig.logEnabled) {
              Log.i("[CPClient]", "[CPApplyDialog.java] checkPinCodeStatus() : mac = " + mac);
          }
          if (CPConfig.logEnabled) {
              Log.i("[CPClient]", "[CPApplyDialog.java] checkPinCodeStatus() : security = " + security);
          }
          
          // In minimum UI mode the notification is removed as soon as the message is read.
          if (CPConfig.uiMode.equals("minimum")){//if minimum mode, close notification
          	notificationManager.cancel(NotificationID);
          }
          
          if (CPConfig.securityOnly.equals("true")){// Device need a protected message
          	if ((mac == null) || (security == null)){// This message no protect
              if (CPConfig.logEnabled) {
                  Log.i("[CPClient]", "[CPApplyDialog.java] checkPinCodeStatus() : Device need a protected message,But this Message no protect,so return");
              }
              NeedCheck = -1;
          	}else{// This message is protect
               if (security.equals(netwpinSecurity)){// This message is protected with NETWPIN,so appy immediately and no check PW 
              if (CPConfig.logEnabled) {
                  Log.i("[CPClient]", "[CPApplyDialog.java] checkPinCodeStatus() : Device need a protected message,And this message is protected with NETWPIN,so appy immediately and no check PW dialog");
              }
              		pinAccepted = true;
              		NeedCheck = 1;
              }else{// This message is protect
              if (CPConfig.logEnabled) {
                  Log.i("[CPClient]", "[CPApplyDialog.java] checkPinCodeStatus() : Device need a protected message,And this Message is protected,so check PW");
              }
              NeedCheck = 2;	// then need check password	
               }			 
          	  }	
          	return NeedCheck;
          }else if (CPConfig.securityOnly.equals("false")){// Device not need a protected message
           if ((mac == null) || (security == null)){// This message no protect
              if (CPConfig.logEnabled) {
                  Log.i("[CPClient]", "[CPApplyDialog.java] checkPinCodeStatus() : Device not need a protected message,And this Message no protect,so appy immediately and no check PW dialog");
              }
              NeedCheck = 1;
          	}else{// This message is protect 
               if (security.equals(netwpinSecurity)){// This message is protected with NETWPIN,so appy immediately and no check PW 
              if (CPConfig.logEnabled) {
                  Log.i("[CPClient]", "[CPApplyDialog.java] checkPinCodeStatus() : Device not need a protected message,But this message is protected with NETWPIN,so appy immediately and no check PW dialog");
              }
              		pinAccepted = true;
                   NeedCheck = 1;
              }else{// This message is protect 
                   if (CPConfig.logEnabled) {
                  Log.i("[CPClient]", "[CPApplyDialog.java] checkPinCodeStatus() : Device not need a protected message,But this Message is protected,so check PW");
              }
               	NeedCheck = 2; // then need check password
               }
          	}
          	return NeedCheck;
          }
      }else{
    	  // No matching row closes the cursor and reports an error.
    	  CursorPinCodeStatus.close();
    	  return -1;
       }
      return NeedCheck;
 }
		

/**
 * Returns false when securityOnly is "true" and the message is unprotected, when security is
 * present without a mac, or when a netwpin message matches no SIM's subscriber id. Any other
 * security value passes here; its PIN is checked later in CPCheckPinCodeDialog.
 */
private boolean checkMessageSecurity(String mac, String security, byte[] rawData){
	
	if (CPConfig.securityOnly.equals("true")){// Device need a protected message
		if ((mac == null) || (security == null)){// This message no protect
			if (CPConfig.logEnabled) {
				Log.e("[CPClient]", "[CPApplyDialog.java] CheckMessageSecurity() : Device need a protected message,But this Message no protect,so return and not save to db");
			}
			return false;
		}
	}
	
	if (security != null){
		if (mac == null){
			if (CPConfig.logEnabled){
				Log.e("[CPClient]", "[CPApplyDialog.java] CheckMessageSecurity() : Message security body error,so return and not save to db");
			}
			return false;
		}else{
			if (security.equals(netwpinSecurity)){
				TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

				if (mTelephonyManager == null){
					 if (CPConfig.logEnabled){
						 Log.e("[CPClient]", "[CPApplyDialog.java] CheckMessageSecurity() : TelephonyManager is not available.");
				  	 }
					 return false;
				}	
				
				// Each valid subscription is checked separately, and the message passes if either
				// SIM matches. If SIM1 fails and SIM2 matches, the result is true.
				if (SimUtils.isMultiSimEnabled(context)) {
					boolean sim1_result = false;
					boolean sim2_result = false;
					String subscribeID = null;

					if (SimUtils.getSubscriptionId(0) != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
						subscribeID = mTelephonyManager.getSubscriberId(SimUtils.getSubscriptionId(0));
						sim1_result = CPCheckPinCodeDialog.checkNetwPin(context,mac, rawData, subscribeID);
					}

					if (SimUtils.getSubscriptionId(1) != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
						subscribeID = mTelephonyManager.getSubscriberId(SimUtils.getSubscriptionId(1));
						sim2_result = CPCheckPinCodeDialog.checkNetwPin(context,mac, rawData, subscribeID);
					}

					if (CPConfig.logEnabled) {
						Log.i("[CPClient]", "[CPApplyDialog.java] CheckMessageSecurity() : "
								+ "Sim1_result: " + sim1_result
								+ " , Sim2_result: " + sim2_result);
					}

					if (!sim1_result && !sim2_result) {
						return false;
					}
				} else {
					// A single-SIM device checks only the default subscriber id.
					String subscribeID = mTelephonyManager.getSubscriberId();
					if (!CPCheckPinCodeDialog.checkNetwPin(context,mac, rawData, subscribeID)){
						if (CPConfig.logEnabled){
							Log.e("[CPClient]", "[CPApplyDialog.java] CheckMessageSecurity() : Message is protected with IMSI, but not commit with this SIM,so return and not save to db ");
						}
						return false;
					}
				}
			}
		}
	}
	return true;
}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.notDimBehindTheme);
		setContentView(R.layout.activity_apply_host);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
		intent = getIntent();
		context = this;
		
		// The checks below read CPConfig values, so they are loaded before the dialog can be used.
		CPConfig.initSettings(context);			
		
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.alert_dialog_title))
		.setMessage(getString(R.string.alert_dialog_msg))
		.setPositiveButton(getString(R.string.dialog_apply),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int which) {
				
					TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
					
					// Check SIM card is ready
					if ((mTelephonyManager != null) && (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)){
						int NotificationID = intent.getIntExtra("NotificationID", 0);

						ArrayList<ApnSettings> napList = (ArrayList<ApnSettings>)intent.getSerializableExtra("ApplyData");
					     
						// Must run before checkMessageSecurity, which reads the static fields this
						// call fills.
						int pinStatus = checkPinCodeStatus(context,NotificationID);

						// A failed check removes the notification, shows a toast and closes
						// without applying.
						if(!checkMessageSecurity(mac, security, rawData)){
							if (CPConfig.logEnabled){
								 Log.e("[CPClient]", "[CPApplyDialog.java] onClick() : security error,so return");
							}
							notificationManager.cancel(NotificationID);
							Toast.makeText(context, context.getResources().getString(R.string.toast_security_failed), Toast.LENGTH_SHORT).show();
							finish();
						}else{
							if (pinStatus == 2){  // Need to check password
						  		
								// Status 2 hands the message's security fields to the PIN dialog
								// so it can verify the entered PIN and apply the settings itself.
								Intent dialogIntent = new Intent(CPApplyDialog.this, CPCheckPinCodeDialog.class);
						       // NEW_TASK is set on the intent for the PIN dialog activity.
						       dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						       dialogIntent.putExtra("NotificationID", NotificationID);
						       dialogIntent.putExtra("ApplyData", napList);
						       dialogIntent.putExtra("mac", mac);
						       dialogIntent.putExtra("security", security);
						       dialogIntent.putExtra("rawdata", rawData);
						       
						       //CP Client will show password check dailog
						       dialogIntent.putExtra("NeedPWDialog", true);
						       startActivity(dialogIntent);
						       
							} else if(pinStatus == 1){  // CP Client will not show password check dailog
								// Status 1 applies without a PIN; the slot is derived from mac and
								// rawData and sent to this package's receiver.
								notificationManager.cancel(NotificationID);
								int slotId = SimUtils.getSlotId(context, mac, rawData);
								Intent serviceIntent = new Intent("CPClient.intent.action.GetMvno");
						       serviceIntent.setPackage("com.ralneza.CPClient");
						       serviceIntent.putExtra("NotificationID", NotificationID);
						       serviceIntent.putExtra("ApplyData", napList);
						       serviceIntent.putExtra("slotID", slotId);
						       sendBroadcast(serviceIntent);
							}
							// Reached for status 1, 2 or -1; with -1 nothing is sent and the
							// activity just closes.
							finish();
						}
					}else{
						if (CPConfig.logEnabled){
							Log.i("[CPClient]", "[CPApplyDialog.java] onClick() : SIM is not available.");
						}
						Toast.makeText(context, context.getResources().getString(R.string.toast_sim_not_available), Toast.LENGTH_SHORT).show();
						finish();
					}
		      }
		})
		

		.setNegativeButton(getString(R.string.dialog_cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int which) {
					// Cancel asks this package's receiver to delete the stored message and removes
					// its notification.
					Intent serviceIntent = new Intent("CPClient.intent.action.MsgDelete");
					serviceIntent.setPackage("com.ralneza.CPClient");
					serviceIntent.putExtra("NotificationID", intent.getIntExtra("NotificationID", 0));
					notificationManager.cancel(intent.getIntExtra("NotificationID", 0));
					sendBroadcast(serviceIntent);
					finish();
				}
		      })
		      
		.setNeutralButton(getString(R.string.dialog_later),
			new DialogInterface.OnClickListener() {
				public void onClick(
				DialogInterface dialog,
				int which) {
					// Later re-sends the settings list so the message can be shown again, and
					// removes the current notification.
					Intent serviceIntent = new Intent("CPClient.intent.action.MsgPostPone");
				    serviceIntent.setPackage("com.ralneza.CPClient");
					serviceIntent.putExtra("NotificationID", intent.getIntExtra("NotificationID", 0));
					serviceIntent.putExtra("ApplyData", intent.getSerializableExtra("ApplyData"));

					notificationManager.cancel(intent.getIntExtra("NotificationID", 0));
					sendBroadcast(serviceIntent);
				    finish();
				}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				
				// Dismissing with back or an outside tap only closes the activity; the
				// notification and stored message stay.
				dialog.dismiss();
				finish();
				
			}
		}).show();

	}

}
