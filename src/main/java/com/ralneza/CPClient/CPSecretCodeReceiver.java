/*
 * Starts CPSecretCodeActivity when a secret-code broadcast arrives, choosing which of its sections
 * to show from the code carried in the broadcast's data.
 */
package com.ralneza.CPClient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CPSecretCodeReceiver extends BroadcastReceiver {
   
    String tag="CPSecretCodeReceiver";
    
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(tag,"CPSecretCodeReceiver onReceive");
		String data = intent.getDataString();
		// The code is the text after "://" in the data URI. The first code opens all three
		// sections, the second opens only the logging switches, and any other code is ignored.
		String data_divide[]=data.split("://");
		Log.i(tag,"CPSecretCodeReceiver, secret_code:"+data_divide[1]);
		if(data_divide[1].equalsIgnoreCase("27364")){
			Intent i = new Intent(context, CPSecretCodeActivity.class);
			// NEW_TASK is needed because a receiver's context is not an activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("ShowConfigurations", true);
			i.putExtra("ShowDebugLog", true);
			i.putExtra("ShowDatabase", true);
			context.startActivity(i);
		}else if(data_divide[1].equalsIgnoreCase("27324564")){
			Intent i = new Intent(context, CPSecretCodeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("ShowConfigurations", false);
			i.putExtra("ShowDebugLog", true);
			i.putExtra("ShowDatabase", false);
			context.startActivity(i);
		}
	}

}
