/*
 * Starts NewsService each time the alarm set by OnBootReceiver fires; the explicit class selects
 * the service.
 */
package com.dorsalia.datarbt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAlarmReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context  context, Intent intent) 
	{
		Intent i = new Intent("com.dorsalia.datarbt");
		i.setClass(context, NewsService.class);
		context.startService(i);
	}
}
