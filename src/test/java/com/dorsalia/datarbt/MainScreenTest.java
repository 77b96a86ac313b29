/*
 * Starts the main screen from the launcher intent. It checks that spinner and checkbox changes
 * reach the "choice" preferences, that a frequency schedules a repeating alarm and that the
 * authors button opens AuthorDialogActivity. The second test sends phone-state broadcasts to
 * DataRBT. It expects no service start when the broadcast has no state, and RBTService to be
 * stopped on idle.
 */
package com.dorsalia.datarbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainScreenTest extends Support {

	@Test
	public void launcherWritesChoicesOpensAuthorsAndReschedules() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		DataRBTActivity main = Robolectric.buildActivity(DataRBTActivity.class, launch).setup().get();
		SharedPreferences choice = choice();

		((Spinner) main.findViewById(R.id.display)).setSelection(2);
		((Spinner) main.findViewById(R.id.color)).setSelection(1);
		((CheckBox) main.findViewById(R.id.activation)).setChecked(true);
		// Spinner selections are reported through the main looper, so the looper must run before
		// the preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, choice.getInt("display", 0));
		// Colour position 1 is stored as Color.YELLOW.
		assertEquals(Color.YELLOW, choice.getInt("color", 0));
		assertEquals(1, choice.getInt("activation", 0));

		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		((Spinner) main.findViewById(R.id.frequency)).setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		// Frequency 3 gives an interval of 10800000 ms, three hours.
		assertEquals(10800000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

		main.findViewById(R.id.authors).performClick();
		assertEquals(AuthorDialogActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void callStateStartsAndStopsTheService() {
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		new DataRBT().onReceive(app(), ringing);
		// This broadcast carries no EXTRA_STATE, so no service is started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		RBTService service = ring();
		Intent idle = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		idle.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
		new DataRBT().onReceive(app(), idle);
		assertEquals(RBTService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		service.onDestroy();
	}
}
