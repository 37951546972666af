/*
 * Dispatches broadcast actions by comparing the action string against a fixed series of names, and
 * each matched branch returns right away. On boot it loads settings, builds the shared static
 * ApnManager and CPParser, and then passes each stored row from CPProfileProvider to the parser.
 * The apply, delete and syntax-error actions remove the stored row whose _id equals the
 * NotificationID extra, so that id is also the row key. A not-handled action schedules a one-shot
 * alarm that comes back later as the expire action and shows the apply notification again.
 */
package com.ralneza.CPClient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class CPReceiver extends BroadcastReceiver {
	/**
	 * Kept static so they outlive this receiver instance across broadcasts; applyMessage and the
	 * package-replaced branch rebuild them when they are null.
	 */
	public static ApnManager msgCommit = null;
	public static CPParser msgHandler = null;
	/**
	 * Set at the start of every onReceive; the helper methods below read it, so they work only
	 * after onReceive has stored it.
	 */
	Context context;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		
		String action = intent.getAction(); 
		if(action.equals("android.intent.action.BOOT_COMPLETED")){
			if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] onReceive() : ACTION_BOOT_COMPLETED");
			CPConfig.initSettings(this.context);
			CPConfig.forceSecurityOnly(this.context);
			// Order matters here: msgHandler must be assigned before handleCPProfileFromDB runs,
			// because that method calls msgHandler.parseWapPush on each row.
			msgCommit = new ApnManager(this.context);
			msgHandler = new CPParser(context);
			handleCPProfileFromDB();
			return;
		} 
		if(action.equals("android.intent.action.LOCALE_CHANGED")){
			
			SimUtils.createNotificationChannel(this.context);
			return;
		} 
		if(action.equals("CPClient.intent.action.MsgApply")){
			if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] onReceive() : INTENT_CP_MSG_APPLY_NOTIFY");
			// A missing NotificationID extra falls back to 0, and that 0 is then used as the _id
			// when deleting the stored row.
			int notificationID = intent.getIntExtra("NotificationID", 0);
			int simSlot = intent.getIntExtra("slotID", 0);
			String mvnoType = intent.getStringExtra("mvnoType");
			// Missing MVNO extras become empty strings, so applyMessage and commitNap never
			// receive null for them.
			if (mvnoType == null) mvnoType = "";
			
			String mvnoMatchData = intent.getStringExtra("mvnoMatchData");
			if (mvnoMatchData == null) mvnoMatchData = "";
			
			ArrayList<ApnSettings> newApn =
					(ArrayList<ApnSettings>)intent.getSerializableExtra("ApplyData");
			applyMessage(notificationID, newApn, simSlot,mvnoType,mvnoMatchData);
			// The stored message is removed once the apply step returns, whichever path
			// applyMessage took.
			deleteProfile(notificationID);
			return;
		} 
		if(action.equals("CPClient.intent.action.MsgDelete")){
			if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] onReceive() : INTENT_CP_MSG_DELETE_NOTIFY");
			int notificationID = intent.getIntExtra("NotificationID", 0);
			deleteProfile(notificationID);
			return;
		} 
		if(action.equals("CPClient.intent.action.MsgPostPone")){
			if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] onReceive() : INTENT_CP_MSG_POSTPONE_NOTIFY");
			int notificationID = intent.getIntExtra("NotificationID", 0);
			ArrayList<ApnSettings> newApn =
					(ArrayList<ApnSettings>)intent.getSerializableExtra("ApplyData");
			// Postponing shows the same notification again at once under the same id and leaves
			// the stored row in place.
			CPParser.showApplyNotification(this.context, newApn, notificationID);			
			return;
		} 
		if(action.equals("CPClient.intent.action.MsgNotHandle")){
			if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] onReceive() : INTENT_CP_MSG_NOT_HANDLE_NOTIFY");
			
			CPConfig.initSettings(this.context);
			// The interval setting is read as seconds and turned into milliseconds, so "3600"
			// gives 3,600,000 ms, one hour; zero or a negative value means no alarm is set.
			long triggerWhen = (Integer.valueOf(CPConfig.autoCheckInterval)*1000);
			if (triggerWhen <= 0) {
				if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] onReceive() : Next trigger time is not available.");
			}else		
			{
				int notificationID = intent.getIntExtra("NotificationID", 0);
				ArrayList<ApnSettings> newApn =
						(ArrayList<ApnSettings>)intent.getSerializableExtra("ApplyData");
				long currentTime = System.currentTimeMillis();
			
				Intent expireIntent = new Intent("CPClient.intent.action.MsgExpire");
			
				Bundle expireBundle = new Bundle();
			
				// The expire branch reads the list back from this bundle with the same "ApplyData"
				// key, and the bundle itself travels under "ApplyDataBundle"; both keys must stay
				// in step.
				expireBundle.putParcelableArrayList("ApplyData", newApn);
			
				// Limiting the package means only this app receives the expire broadcast.
				expireIntent.setPackage("com.ralneza.CPClient");
				expireIntent.putExtra("NotificationID",notificationID);
				expireIntent.putExtra("ApplyDataBundle", expireBundle);
			
				// Using notificationID as the request code keeps the pending intents of different
				// notifications apart, and FLAG_ONE_SHOT lets each one fire only once.
				PendingIntent pendingIntent = 
                    PendingIntent.getBroadcast(this.context, notificationID, expireIntent, PendingIntent.FLAG_ONE_SHOT);
			
				AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
							
				// RTC uses wall-clock time and does not wake the device, so the alarm may be
				// delivered only after the device next wakes.
				alarmManager.set(AlarmManager.RTC, (currentTime + triggerWhen), pendingIntent);
			}
			return;
		} 
		if(action.equals("CPClient.intent.action.MsgExpire")){
			if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] onReceive() : INTENT_CP_MSG_EXPIRE_NOTIFY");
			
			int notificationID = intent.getIntExtra("NotificationID", 0);
			Bundle expireBundle = intent.getBundleExtra("ApplyDataBundle");
			ArrayList<ApnSettings> newApn = expireBundle.getParcelableArrayList("ApplyData");						
			CPParser.showApplyNotification(this.context, newApn, notificationID);
			return;
		} 
		if(action.equals("CPClient.intent.action.MsgSyntaxError")){
			if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] onReceive() : INTENT_CP_MSG_SYNTAX_ERROR_NOTIFY");
			
			int notificationID = intent.getIntExtra("NotificationID", 0);
			deleteProfile(notificationID);
			return;
		} 		
		// Screen-on is logged and nothing else happens.
		if(action.equals("android.intent.action.SCREEN_ON")){
			if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] onReceive() : ACTION_SCREEN_ON");
			
			return;
		}
		
		if(action.equals("CPClient.intent.action.CommitUpdateSuccess")) {
			if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] onReceive() : INTENT_COMMIT_UPDATE_SUCCESS");
			
			Toast.makeText(context, R.string.csl_update_apn_success, Toast.LENGTH_LONG).show();
			
			return;
		}
		if(action.equals("CPClient.intent.action.CommitCreateSuccess")) {
			if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] onReceive() : INTENT_COMMIT_CREATE_SECCESS");
			
			Toast.makeText(context, R.string.csl_create_apn_success, Toast.LENGTH_LONG).show();
			
			return;
		}
		if(action.equals("android.intent.action.PACKAGE_REPLACED")) {
			// The data string is the package URI of the replaced app, so only a replacement of
			// this package gets past this check.
			if (intent.getDataString().contains("com.ralneza.CPClient")) {
				if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] onReceive() : ACTION_PACKAGE_REPLACED");
				
				
				CPConfig.initSettings(this.context);
				// Only missing objects are rebuilt; unlike the boot path, stored messages are not
				// replayed here.
				if (msgCommit == null) msgCommit = new ApnManager(this.context);
				if (msgHandler == null) msgHandler = new CPParser(context);
				
				return;
			}
		}

	}

	/**
	 * Queries every row through the single-segment provider URI, so no id filter applies, and
	 * hands each row's _id and payload to the parser. The indexes 0 and 4 match "_id" and
	 * "payload" only because the projection is COLUMNS in its declared order.
	 */
	public void handleCPProfileFromDB(){
		Cursor c = 
				context.getContentResolver().query(CPProfileProvider.CONTENT_URI, 
						CPProfileProvider.COLUMNS, null, null, null);
		
		if(c == null) {
			if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] handleCPProfileFromDB :null cursor, return");
			return;		
		}
		
    	// An empty result parses nothing; the cursor is closed in both cases.
    	if (c.getCount() > 0) {
    		if(CPConfig.logEnabled) 
				Log.i("[CPClient]", "[CPReceiver.java] handleCPProfileFromDB : database message count = " + c.getCount());
    		
    		c.moveToFirst();
    		
	        do {
	            if(CPConfig.logEnabled) 
	            	Log.i("[CPClient]", "[CPReceiver.java] handleCPProfileFromDB : notification id = " + c.getInt(c.getColumnIndex(CPProfileProvider.COLUMNS[0])) + " payload =" + c.getString(c.getColumnIndex(CPProfileProvider.COLUMNS[4])));    		
   	   	     
	            msgHandler.parseWapPush(c.getInt(0), c.getString(4));
	        } while (c.moveToNext());
	        
    	}else {
    		if(CPConfig.logEnabled) 
				Log.i("[CPClient]", "[CPReceiver.java] handleCPProfileFromDB :database message count= 0");
    	}
    	c.close();
	}
	
	private void deleteProfile(int nID) {
		if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] deleteProfile()");
		
		// With a single-segment URI the provider passes this selection through unchanged, and it
		// returns the number of rows removed, so 0 means no row had this id.
		String where = "_id=" + nID;
		int count = context.getContentResolver().delete(CPProfileProvider.CONTENT_URI, where, null);
		
		if(CPConfig.logEnabled) 
			if(count <=0)
				Log.i("[CPClient]", "[CPReceiver.java] deleteProfile() : error!");
			else
				Log.i("[CPClient]", "[CPReceiver.java] deleteProfile() : success!");
	}
	
	/**
	 * Hands the whole profile list and SIM slot to CPApnEditor. FLAG_ACTIVITY_NEW_TASK is needed
	 * because a receiver's context is not an Activity, and SINGLE_TOP reuses an editor already on
	 * top of the stack.
	 */
	public void launchEditor(ArrayList<ApnSettings> toSend, int simSlot)
	{
		Intent intent = new Intent(context, CPApnEditor.class);

		intent.setAction("CPClient.intent.action.LauncherEditor");
		intent.putExtra("ApplyData", toSend);
		intent.putExtra("slotID", simSlot);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);		
	}
	
	/**
	 * Writes one profile's fields to the log, showing the password as "****" when it is set and as
	 * null otherwise.
	 */
	private static void logNapProfile(ApnSettings auth)
	{
		Log.i("[CPClient]", "ShowApplyDataLog~~~~~~~~~~~~~~~~~~~~~~~~~~~NapFinalInfo Start~~~~~~~~~~~~~~~~~~~~~~~~");
		Log.i("[CPClient]", "[CPReceiver.java] commitNap()-mNapId = " + auth.id);
		Log.i("[CPClient]", "[CPReceiver.java] commitNap()-mNapName  = " + auth.name);
		Log.i("[CPClient]", "[CPReceiver.java] commitNap()-mNapAddress = " + auth.apn);
		Log.i("[CPClient]", "[CPReceiver.java] commitNap()-mProxyAddr = " + auth.proxy);
		Log.i("[CPClient]", "[CPReceiver.java] commitNap()-mNapPort = " + auth.port);
		Log.i("[CPClient]", "[CPReceiver.java] commitNap()-mNapType  = " + auth.type);
		Log.i("[CPClient]", "[CPReceiver.java] commitNap()-mNapAuthtype = " + auth.authType);
		Log.i("[CPClient]", "[CPReceiver.java] commitNap()-mUserName = " + auth.user);
		Log.i("[CPClient]", "[CPReceiver.java] commitNap()-mPassword  = " + (auth.password != null ? "****" : null));
		Log.i("[CPClient]", "[CPReceiver.java] commitNap()-mMMSProxy = " + auth.mmsProxy);
		Log.i("[CPClient]", "[CPReceiver.java] commitNap()-mMMSPort  = " + auth.mmsPort);
		Log.i("[CPClient]", "[CPReceiver.java] commitNap()-mMMSAddr = " + auth.mmsc);
		Log.i("[CPClient]", "[CPReceiver.java] commitNap()-mNapCountry = " + auth.mcc);
		Log.i("[CPClient]", "[CPReceiver.java] commitNap()-mNapNetwork = " + auth.mnc);
		Log.i("[CPClient]", "ShowApplyDataLog~~~~~~~~~~~~~~~~~~~~~~~~~~~NapFinalInfo End~~~~~~~~~~~~~~~~~~~~~~~~");
	}

	/**
	 * Same log output as logNapProfile, repeated for each profile in order.
	 */
	private static void logAllNapProfiles(ArrayList<ApnSettings> applyProfiles)
	{
		for (int i = 0; i < applyProfiles.size(); i++)
		{
			ApnSettings auth = applyProfiles.get(i);
			Log.i("[CPClient]", "ShowApplyAllDataLog~~~~~~~~~~~~~~~~~~~~~~~~~~~NapFinalInfo Start~~~~~~~~~~~~~~~~~~~~~~~~");
			Log.i("[CPClient]", "[CPReceiver.java] ShowApplyAllDataLog()-mNapId = " + auth.id);
			Log.i("[CPClient]", "[CPReceiver.java] ShowApplyAllDataLog()-mNapName  = " + auth.name);
			Log.i("[CPClient]", "[CPReceiver.java] ShowApplyAllDataLog()-mNapAddress = " + auth.apn);
			Log.i("[CPClient]", "[CPReceiver.java] ShowApplyAllDataLog()-mProxyAddr = " + auth.proxy);
			Log.i("[CPClient]", "[CPReceiver.java] ShowApplyAllDataLog()-mNapPort = " + auth.port);
			Log.i("[CPClient]", "[CPReceiver.java] ShowApplyAllDataLog()-mNapType  = " + auth.type);
			Log.i("[CPClient]", "[CPReceiver.java] ShowApplyAllDataLog()-mNapAuthtype = " + auth.authType);
			Log.i("[CPClient]", "[CPReceiver.java] ShowApplyAllDataLog()-mUserName = " + auth.user);
			Log.i("[CPClient]", "[CPReceiver.java] ShowApplyAllDataLog()-mPassword  = " + (auth.password != null ? "****" : null));
			Log.i("[CPClient]", "[CPReceiver.java] ShowApplyAllDataLog()-mMMSProxy = " + auth.mmsProxy);
			Log.i("[CPClient]", "[CPReceiver.java] ShowApplyAllDataLog()-mMMSPort  = " + auth.mmsPort);
			Log.i("[CPClient]", "[CPReceiver.java] ShowApplyAllDataLog()-mMMSAddr = " + auth.mmsc);
			Log.i("[CPClient]", "[CPReceiver.java] ShowApplyAllDataLog()-mNapCountry = " + auth.mcc);
			Log.i("[CPClient]", "[CPReceiver.java] ShowApplyAllDataLog()-mNapNetwork = " + auth.mnc);
			Log.i("[CPClient]", "ShowApplyAllDataLog~~~~~~~~~~~~~~~~~~~~~~~~~~~NapFinalInfo End~~~~~~~~~~~~~~~~~~~~~~~~");
		}
	}
	
	/**
	 * Sets the static ApnManager flags before branching. In "full_detail" mode the profiles go to
	 * the editor for the user to review; otherwise each profile is committed directly for the
	 * given slot. saveBookmarks runs in both cases, even when the list is empty.
	 */
	private void applyMessage(int notificationId, ArrayList<ApnSettings> applyProfiles, int simSlot,String mvnoType, String mvnoMatchData)
	{
		if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] MsgApply(), slotID: " + simSlot);
		// The static object can be null here when this broadcast arrives in a process where the
		// boot branch never ran.
		if (msgCommit == null)
		{
			if(CPConfig.logEnabled) Log.i("[CPClient]", "[CPReceiver.java] re-initiate MsgCommit object to apply msg.");
			msgCommit = new ApnManager(context);
		}
		
		ApnManager.mmsCommitProxy = true;
		ApnManager.mmsProgressNotification = true;
		if (CPConfig.uiMode.equals("full_detail"))
		{
			if(CPConfig.logEnabled) logAllNapProfiles(applyProfiles);
			launchEditor(applyProfiles, simSlot);
		}
		else
		{
			// These pending flags are set only on the direct-commit path, right before the loop
			// commits each profile in list order.
			ApnManager.defaultApnPending = true;
			ApnManager.mmsApnPending = true;
			for (ApnSettings napAuth : applyProfiles)
			{
				if(CPConfig.logEnabled) logNapProfile(napAuth);
				ApnManager.commitNap(napAuth, simSlot,mvnoType,mvnoMatchData);
			}
		}
		ApnManager.saveBookmarks();
	}
}
