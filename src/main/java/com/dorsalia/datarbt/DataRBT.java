/*
 * Starts RBTService when a call is being placed or the phone rings, and stops it when the call
 * state returns to idle. Outgoing calls are recognised by the broadcast action, and otherwise the
 * telephony state extra decides; the off-hook state changes nothing, so the service keeps running
 * during the call.
 */
package com.dorsalia.datarbt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

public class DataRBT extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}

		String state = bundle.getString(TelephonyManager.EXTRA_STATE);

		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			Intent i = new Intent("com.appzloud.datarbtquotes");
			i.setClass(context, RBTService.class);
			context.startService(i);
		} else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			Intent i = new Intent("com.appzloud.datarbtquotes");
			i.setClass(context, RBTService.class);
			context.startService(i);
		} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			Intent i = new Intent("com.appzloud.datarbtquotes");
			i.setClass(context, RBTService.class);
			context.stopService(i);
		} else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
		}

	}

}
