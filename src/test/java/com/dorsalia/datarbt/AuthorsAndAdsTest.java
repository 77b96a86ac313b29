/*
 * Drives the author screen and the ad logic. The author test opens AuthorDialogActivity from the
 * main screen's button, ticks and unticks rows of the authors table, and uses the two menu items
 * to clear and then set every tick. The remote tests serve DataRbt rows, check which Settings keys
 * they fill and check that a failed query changes nothing. The last two tests call adsDisplayFlag
 * directly and open the author screen twice, to check when an interstitial is used and when the
 * banner loads.
 */
package com.dorsalia.datarbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AuthorsAndAdsTest extends Support {

	/**
	 * Rows are matched by act_Id. Rows 102 and 104 carry the interstitial flag, counter and
	 * threshold, and rows 101 and 103 the banner flag and threshold. Row 1001 carries the query
	 * flag, with act_Counter as the query interval. The flag-false row 999 has no asserted effect.
	 */
	static final String ROWS = "{\"results\":["
			+ "{\"objectId\":\"a\",\"act_Id\":102,\"act_Flag\":true,\"act_Counter\":5,\"act_Init\":2},"
			+ "{\"objectId\":\"b\",\"act_Id\":101,\"act_Flag\":true,\"act_Init\":3},"
			+ "{\"objectId\":\"c\",\"act_Id\":104,\"act_Flag\":true,\"act_Counter\":7,\"act_Init\":4},"
			+ "{\"objectId\":\"d\",\"act_Id\":103,\"act_Flag\":true,\"act_Init\":6},"
			+ "{\"objectId\":\"e\",\"act_Id\":1001,\"act_Flag\":true,\"act_Counter\":8},"
			+ "{\"objectId\":\"f\",\"act_Id\":999,\"act_Flag\":false,\"act_Counter\":99,\"act_Init\":99}]}";

	/**
	 * Going through the button runs DataRBTActivity.onCreate first, and then builds the author
	 * screen from the intent the button actually sent.
	 */
	ActivityController<AuthorDialogActivity> openAuthors() {
		DataRBTActivity main = Robolectric.buildActivity(DataRBTActivity.class).setup().get();
		main.findViewById(R.id.authors).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(AuthorDialogActivity.class, started).setup();
	}

	@Test
	public void authorsAreListedTickedAndRewritten() throws Exception {
		ActivityController<AuthorDialogActivity> controller = openAuthors();
		final AuthorDialogActivity authors = controller.get();
		ListView list = authors.getListView();
		assertEquals(5, list.getAdapter().getCount());
		// List row 1 is the author with _id 2, as the queries below show.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Mark Twain", ((TextView) row.findViewById(R.id.list_text)).getText().toString());
		assertTrue(((CheckBox) row.findViewById(R.id.list_checkbox)).isChecked());

		row.findViewById(R.id.list_checkbox).performClick();
		// Each click rewrites the checkbox column as the text '0' or '1'.
		assertEquals(1, rows("select count(*) from authors where _id = 2 and checkbox = '0'"));
		row.findViewById(R.id.list_checkbox).performClick();
		assertEquals(1, rows("select count(*) from authors where _id = 2 and checkbox = '1'"));

		// Menu item 2 unticks all five authors; the wait ends once the progress dialog field is
		// cleared.
		shadowOf(authors).clickMenuItem(2);
		pump(() -> authors.pbarDialog == null, 10);
		assertEquals(5, rows("select count(*) from authors where checkbox = '0'"));
		// With only the third row ticked, five draws in a row must all return that author's
		// quotes.
		list.getAdapter().getView(2, null, list).findViewById(R.id.list_checkbox).performClick();
		NewsDataAdapter data = new NewsDataAdapter(app()).open();
		for (int i = 0; i < 5; i++) {
			Cursor quote = data.fetchSelectedTht();
			assertEquals("Oscar Wilde", quote.getString(2));
			quote.close();
		}
		data.close();

		shadowOf(authors).clickMenuItem(1);
		pump(() -> authors.pbarDialog == null, 10);
		assertEquals(5, rows("select count(*) from authors where checkbox = '1'"));
		controller.pause().stop().destroy();
	}

	@Test
	public void remoteSettingsLandInSettings() throws Exception {
		serve(1337, 200, ROWS);
		final Settings settings = Settings.getSettings(app());
		MyResources.setAdsFlagsUsingParse(app());
		// The wait ends when Query_Time holds 8, the act_Counter of row 1001.
		pump(() -> settings.get_Query_Time() == 8, 10);
		assertTrue(requests.get(0), requests.get(0).startsWith("POST /parse/classes/DataRbt"));
		assertTrue(settings.get_DataRBTActivity_interstitial());
		assertEquals(5, settings.get_DataRBTActivity_interstitial_counter_parse());
		assertEquals(2, settings.get_DataRBTActivity_init_interstitial_parse());
		assertTrue(settings.get_DataRBTActivity_banner());
		assertEquals(3, settings.get_DataRBTActivity_init_banner_parse());
		assertTrue(settings.get_AuthorDialogActivity_interstitial());
		assertEquals(7, settings.get_AuthorDialogActivity_interstitial_counter_parse());
		assertEquals(4, settings.get_AuthorDialogActivity_init_interstitial_parse());
		assertTrue(settings.get_AuthorDialogActivity_banner());
		assertEquals(6, settings.get_AuthorDialogActivity_init_banner_parse());
		assertTrue(settings.get_Query_flag());
	}

	@Test
	public void failedQueryKeepsTheStoredSettings() throws Exception {
		serve(1337, 400, "{\"code\":101,\"error\":\"not found\"}");
		Settings settings = Settings.getSettings(app());
		settings.set_Query_Time(6);
		MyResources.setAdsFlagsUsingParse(app());
		pump(() -> !requests.isEmpty(), 10);
		// Waits one more second after the request, so that any late write from the failed query
		// would show in the asserts.
		long until = System.currentTimeMillis() + 1000;
		pump(() -> System.currentTimeMillis() > until, 5);
		assertEquals(6, settings.get_Query_Time());
		assertFalse(settings.get_Query_flag());
	}

	@Test
	public void queryFiresOnlyWhenItsIntervalHasPassed() throws Exception {
		serve(1337, 200, "{\"results\":[]}");
		Settings settings = Settings.getSettings(app());
		settings.set_Query_flag(true);
		settings.set_Query_Time(6);
		long hourAgo = System.currentTimeMillis() - 3600000;
		settings.set_Query_Fire_Time(hourAgo);
		MyResources.setQueryFireTime(app());
		assertEquals(hourAgo, settings.get_Query_Fire_Time());
		settings.set_Query_Fire_Time(hourAgo - 6 * 3600000);
		MyResources.setQueryFireTime(app());
		assertTrue(settings.get_Query_Fire_Time() > hourAgo);
		settings.set_Query_flag(false);
		settings.set_Query_Fire_Time(hourAgo);
		MyResources.setQueryFireTime(app());
		assertTrue(settings.get_Query_Fire_Time() > hourAgo);
	}

	@Test
	public void interstitialShowsByCounterAndOnlyOnceFlag() {
		Settings settings = Settings.getSettings(app());
		DataRBTActivity.interstitialAd = new InterstitialAd(app());
		DataRBTActivity.interstitialAd.loadAd(new AdRequest.Builder().build());
		// The arguments are the flag, local count, remote count, local threshold, remote
		// threshold, only-once flag and screen id. None of these three calls may use the ad: the
		// first has 1000 against 5 with only-once off, the second has 4 below 5, and the third has
		// threshold 1 below 2.
		MyResources.adsDisplayFlag(true, 1000, 5, 1, 1, false, app(), 104);
		MyResources.adsDisplayFlag(true, 4, 5, 1, 1, true, app(), 104);
		MyResources.adsDisplayFlag(true, 9, 5, 1, 2, true, app(), 104);
		assertTrue(DataRBTActivity.interstitialAd.isLoaded());

		// Here 1000 is below 5000 but only-once is on, and the ad is expected to be used. isLoaded
		// turns false, the author screen's counter is stored as -1 and its only-once flag as
		// false.
		MyResources.adsDisplayFlag(true, 1000, 5000, 1, 1, true, app(), 104);
		assertFalse(DataRBTActivity.interstitialAd.isLoaded());
		assertEquals(-1, settings.get_AuthorDialogActivity_interstitial_counter_app());
		assertFalse(settings.get_AuthorDialogActivity_interstitial_app_only_once());

		DataRBTActivity.interstitialAd.loadAd(new AdRequest.Builder().build());
		// Equal counts of 5 use the ad for screen 102, which writes the main screen's keys; that
		// screen's only-once flag stays true.
		MyResources.adsDisplayFlag(true, 5, 5, 1, 1, false, app(), 102);
		assertFalse(DataRBTActivity.interstitialAd.isLoaded());
		assertEquals(-1, settings.get_DataRBTActivity_interstitial_counter_app());
		assertTrue(settings.get_DataRBTActivity_interstitial_app_only_once());
	}

	@Test
	public void bannerLoadsOnceItsOpenCountIsReached() {
		Settings settings = Settings.getSettings(app());
		settings.set_AuthorDialogActivity_banner(true);
		settings.set_AuthorDialogActivity_init_banner_parse(2);
		// With threshold 2, the first open counts 1 and has no banner, and the second open counts
		// 2 and loads it.
		assertNull(openAuthors().get().adView);
		assertNotNull(openAuthors().get().adView);
	}
}
