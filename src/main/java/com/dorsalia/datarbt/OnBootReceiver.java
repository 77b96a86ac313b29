/*
 * Schedules the repeating alarm that starts the news fetch, using the interval chosen in the
 * "frequency" preference, and replaces any earlier schedule.
 */
package com.dorsalia.datarbt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class OnBootReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context  context, Intent intent) 
	{
		int frequency = context.getSharedPreferences("choice", Context.MODE_PRIVATE).getInt("frequency", 0);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, OnAlarmReceiver.class);
		PendingIntent mAlarmSender = PendingIntent.getBroadcast(context,
			0, alarmIntent, 0);
		// The PendingIntent matches the one set earlier, so cancelling first stops the old
		// schedule before a new one starts.
		mgr.cancel(mAlarmSender);
		int interval = 0;
		switch (frequency)
		{
			case 1 :
				// Intervals are in milliseconds; for example 3*2*60*60*1000 is 21,600,000 (6 h),
				// and the largest, 24 h, is 86,400,000, within int range.
				interval = 30*60*1000;
				break;
			case 2 :
				interval = 60*60*1000;
				break;
			case 3 :
				interval = 3*60*60*1000;
				break;
			case 4 :
				interval = 3*2*60*60*1000;
				break;
			case 5 :
				interval = 60*60*12*1000;
				break;
			case 6 :
				interval = 60*60*24*1000;
				break;
			default :
				break;
		}
		// Setting 0 only cancels; any other unknown value leaves the interval at 0.
		if (frequency!=0)
		{
			// The first alarm fires one interval from now; ELAPSED_REALTIME_WAKEUP counts time
			// since boot and wakes the device.
			mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+interval ,
					interval, mAlarmSender);
		}
	}
}
