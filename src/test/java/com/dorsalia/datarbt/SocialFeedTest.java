/*
 * Tests the feed type 3 (Facebook) path from sign-in to ringing. The `graph` helper points the
 * Facebook Graph requests at a local server and saves a session, and `stored` seeds a feed entry.
 * The tests then check what lands in the facebookfeed table and what `RBTService` shows. Each test
 * configures preferences before it starts a service, because the service reads them when it runs.
 */
package com.dorsalia.datarbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.facebook.android.Facebook;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SocialFeedTest extends Support {

	static final String CHANNEL = "Ring Back Data - Facebook Channel";
	/**
	 * 150 characters, so its title must be cut (see the check below).
	 */
	static final String LONG = "x".repeat(150);
	/**
	 * The tests expect three of these five entries to be kept: Ann's, Bob's and the shortened one
	 * from Cy.
	 */
	static final String HOME = "{\"data\":["
			+ "{\"type\":\"status\",\"message\":\"Hello\",\"from\":{\"name\":\"Ann\"}},"
			+ "{\"type\":\"photo\",\"story\":\"Bob added a photo\",\"from\":{\"name\":\"Bob\"}},"
			+ "{\"type\":\"status\",\"message\":\"" + LONG + "\",\"from\":{\"name\":\"Cy\"}},"
			+ "{\"type\":\"link\",\"name\":\"Ring Back Data is a great application! Instead of hearing TRING TRING or a tune\",\"from\":{\"name\":\"Di\"}},"
			+ "{\"type\":\"status\",\"from\":{\"name\":\"Ed\"}}]}";

	/**
	 * Server first, then session and network, so the service finds everything in place. The saved
	 * token expires one hour from now, so the session counts as valid.
	 */
	void graph(int status, String body) throws Exception {
		System.setProperty(Facebook.GRAPH_URL_PROPERTY, "http://127.0.0.1:" + serve(0, status, body) + "/");
		choice().edit().putString("access_token", "token")
				.putLong("access_expires", System.currentTimeMillis() + 3600000).commit();
		wifi();
		choose("feedType", 3);
	}

	/**
	 * Backdates `updateTime` by `age` milliseconds to make the stored entry look that old.
	 */
	void stored(String entry, long age) {
		NewsDataAdapter data = new NewsDataAdapter(app()).open();
		data.createFacebookFeed(entry);
		data.close();
		choice().edit().putLong("updateTime", System.currentTimeMillis() - age).commit();
	}

	/**
	 * Without this, a later test's Graph requests would still go to this test's stopped server.
	 */
	@After
	public void clearGraphUrl() {
		System.clearProperty(Facebook.GRAPH_URL_PROPERTY);
	}

	@Test
	public void choosingTheFeedSignsInAndStoresTheSession() {
		DataRBTActivity main = Robolectric.buildActivity(DataRBTActivity.class).setup().get();
		((Spinner) main.findViewById(R.id.feedType)).setSelection(3);
		// Delivers the spinner selection, which triggers the local sign-in and saves its token.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, choice().getInt("feedType", 0));
		assertNotNull(choice().getString("access_token", null));
		// The sign-in grants a session of 60 days, so its expiry lies in the future.
		assertTrue(choice().getLong("access_expires", 0) > System.currentTimeMillis());
	}

	@Test
	public void liveFeedIsStoredByTheRulesAndShown() throws Exception {
		graph(200, HOME);
		final RBTService service = ring();
		// Waits up to 10 seconds for the first entry to appear.
		pump(() -> service.text.getText().toString().equals("Ann [Message]: Hello"), 10);
		assertEquals(CHANNEL, service.channelText.getText().toString());
		pump(() -> service.text.getText().toString().equals("Bob [Photo]: Bob added a photo"), 10);
		service.onDestroy();
		assertEquals(3, rows("select count(*) from facebookfeed"));
		// Worked example: "Cy [Message]: " is 14 characters, plus 150 makes 164, cut to 140 with "
		// ..." appended.
		assertEquals(1, rows("select count(*) from facebookfeed where title = ?",
				("Cy [Message]: " + LONG).substring(0, 140) + " ..."));
		// The fetch reads /me/home with the token that `graph` saved.
		assertTrue(requests.get(0), requests.get(0).startsWith("GET /me/home?format=json&access_token=token"));
	}

	@Test
	public void storedEntriesAreReplayedWithoutALiveFetch() throws Exception {
		// An entry one hour old. No server is set, so only the stored entry can be shown.
		stored("Ann [Message]: Stored", 60 * 60 * 1000);
		choose("feedType", 3);
		choose("frequency", 3);
		final RBTService service = ring();
		pump(() -> service.text.getText().toString().equals("Ann [Message]: Stored"), 10);
		service.onDestroy();
		assertEquals(CHANNEL, service.channelText.getText().toString());
	}

	@Test
	public void noStoredEntriesFallBackToQuotes() throws Exception {
		// Fresh `updateTime` but an empty table, so there is nothing to replay.
		choice().edit().putLong("updateTime", System.currentTimeMillis()).commit();
		choose("feedType", 3);
		choose("frequency", 3);
		final RBTService service = ring();
		pump(() -> service.channelText.getText().toString().equals("Ring Back Data Quotes"), 10);
		service.onDestroy();
	}

	@Test
	public void backgroundRefreshStoresTheFeed() throws Exception {
		graph(200, HOME);
		refresh();
		assertEquals(3, rows("select count(*) from facebookfeed"));
	}

	@Test
	public void aSecondRefreshOfTheSameServiceWaitsAndReplacesTheFeed() throws Exception {
		graph(200, HOME);
		NewsService service = refresh();
		graph(200, "{\"data\":[{\"type\":\"status\",\"message\":\"Again\",\"from\":{\"name\":\"Ann\"}}]}");
		// A second run on the same service; the table then holds only the new entry, so the feed
		// is replaced rather than added to.
		service.onHandleIntent(new Intent(app(), NewsService.class));
		assertEquals(1, rows("select count(*) from facebookfeed"));
		assertEquals(1, rows("select count(*) from facebookfeed where title = 'Ann [Message]: Again'"));
	}

	@Test
	public void graphErrorEndsTheWaitAndKeepsTheOldEntries() throws Exception {
		stored("Ann [Message]: Old", 60 * 60 * 1000);
		graph(400, "{\"error\":{\"message\":\"Invalid token\"}}");
		// `refresh` returns only after the service stops itself, so the error has to end its run.
		refresh();
		// Exactly one request, meaning the error was not retried.
		assertEquals(1, requests.size());
		assertEquals(1, rows("select count(*) from facebookfeed where title = 'Ann [Message]: Old'"));
	}
}
