/*
 * Checks the news channel. Live headlines for the operator's edition are shown in turn and stored,
 * and an Arabic edition is reshaped. Stored headlines are replayed, and headlines older than a day
 * give way to quotes. The boot receiver and the refresh service must follow the chosen frequency
 * and channel.
 */
package com.dorsalia.datarbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;

public class NewsTest extends Support {

	static final String CHANNEL = "Ring Back Data - News Channel\nPowered by Google News";

	/**
	 * The channel title that comes before the items must never reach the stored news.
	 */
	static String rss(String... titles) {
		StringBuilder rss = new StringBuilder("<rss><channel><title>Top Stories</title>");
		for (String title : titles) {
			rss.append("<item><title>").append(title).append("</title></item>");
		}
		return rss.append("</channel></rss>").toString();
	}

	/**
	 * Sets up a GSM phone with the given operator code, which picks the news edition in the
	 * request.
	 */
	void operator(String mccmnc) {
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(tm).setNetworkOperator(mccmnc);
	}

	/**
	 * Stores one headline and backdates updateTime by age milliseconds, as if the last fetch
	 * happened that long ago.
	 */
	void stored(String title, long age) {
		NewsDataAdapter data = new NewsDataAdapter(app()).open();
		data.createNews(title);
		data.close();
		choice().edit().putLong("updateTime", System.currentTimeMillis() - age).commit();
	}

	@Test
	public void liveHeadlinesOfTheOperatorsEditionAreShownAndStored() throws Exception {
		proxyTo(serve(0, 200, rss("First headline", "Second headline")));
		wifi();
		operator("23415");
		choose("feedType", 2);
		final RBTService service = ring();
		pump(() -> service.text.getText().toString().equals("First headline"), 10);
		assertEquals(CHANNEL, service.channelText.getText().toString());
		// Operator 23415 must lead to the ned=uk edition.
		assertTrue(requests.get(0), requests.get(0).startsWith("GET http://news.google.com/news?ned=uk&topic=h&output=rss"));
		pump(() -> service.text.getText().toString().equals("Second headline"), 10);
		service.onDestroy();
		assertEquals(2, rows("select count(*) from newsdata"));
		assertEquals(0, rows("select count(*) from newsdata where title = 'Top Stories'"));
		assertTrue(choice().getLong("updateTime", 0) > 0);
	}

	@Test
	public void arabicEditionIsReshapedInItsFont() throws Exception {
		proxyTo(serve(0, 200, rss("\u0645\u0631\u062d\u0628\u0627")));
		wifi();
		operator("42001");
		choose("feedType", 2);
		final RBTService service = ring();
		// The wait ends once the text is made only of shaped forms in U+FE70 to U+FEFF.
		pump(() -> service.text.getText().toString().matches("[\ufe70-\ufeff]+"), 10);
		service.onDestroy();
		assertTrue(requests.get(0).contains("ned=ar_sa"));
		assertTrue(service.fontStarted);
	}

	@Test
	public void storedHeadlinesAreReplayedWithoutALiveFetch() throws Exception {
		// The headline is one hour old and the frequency is three hours. No server is started
		// here, so the headline can only come from the database.
		stored("Stored headline", 60 * 60 * 1000);
		wifi();
		choose("feedType", 2);
		choose("frequency", 3);
		final RBTService service = ring();
		pump(() -> service.text.getText().toString().equals("Stored headline"), 10);
		service.onDestroy();
		assertEquals(CHANNEL, service.channelText.getText().toString());
	}

	@Test
	public void headlinesOlderThanADayFallBackToQuotes() throws Exception {
		// 25 hours is more than a day, so the channel falls back to quotes; a quote has a newline
		// between title and author.
		stored("Old headline", 25 * 60 * 60 * 1000);
		choose("feedType", 2);
		choose("frequency", 3);
		final RBTService service = ring();
		pump(() -> service.channelText.getText().toString().equals("Ring Back Data Quotes"), 10);
		service.onDestroy();
		assertTrue(service.text.getText().toString().contains("\n"));
	}

	@Test
	public void bootSchedulesAndAlarmRefreshesTheChosenFeed() throws Exception {
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		choose("frequency", 3);
		// Setting frequency 0 after 3 must cancel the scheduled alarm, leaving none.
		new OnBootReceiver().onReceive(app(), null);
		choose("frequency", 0);
		new OnBootReceiver().onReceive(app(), null);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		proxyTo(serve(0, 200, rss("Background headline")));
		wifi();
		// With the default quotes channel, refresh makes no request; only after news is chosen is
		// the headline fetched and stored.
		refresh();
		assertEquals(0, requests.size());
		choose("feedType", 2);
		NewsService service = refresh();
		assertEquals(1, rows("select count(*) from newsdata where title = 'Background headline'"));
		final Thread worker = worker(service);
		service.onDestroy();
		pump(() -> !worker.isAlive(), 5);
	}
}
