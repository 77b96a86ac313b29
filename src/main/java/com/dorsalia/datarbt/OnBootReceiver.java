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
		int i = context.getSharedPreferences("choice", Context.MODE_PRIVATE).getInt("frequency", 0);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i1 = new Intent(context, OnAlarmReceiver.class);
		PendingIntent mAlarmSender = PendingIntent.getBroadcast(context,
			0, i1, 0);
		// Cancelling first keeps repeated runs from stacking two repeating alarms.
		mgr.cancel(mAlarmSender);
		// The value is in milliseconds, e.g. setting 3 gives 3*60*60*1000 = 10,800,000. The
		// largest, setting 6, is 86,400,000 and fits in an int.
		int minutes = 0;
		switch (i)
		{
			case 1 :
				minutes = 30*60*1000;
				break;
			case 2 :
				minutes = 60*60*1000;
				break;
			case 3 :
				minutes = 3*60*60*1000;
				break;
			case 4 :
				minutes = 3*2*60*60*1000;
				break;
			case 5 :
				minutes = 60*60*12*1000;
				break;
			case 6 :
				minutes = 60*60*24*1000;
				break;
			default :
				break;
		}
		// Setting 0 or an unknown value only cancels.
		if (i!=0)
		{
			mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+minutes ,
					minutes, mAlarmSender);
		}
	}
}
