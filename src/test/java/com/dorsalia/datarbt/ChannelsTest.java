/*
 * Rings the service on each channel and checks what it shows. It expects a quote of a ticked
 * author at the chosen place and colour, and nothing when no author is ticked or activation is 1.
 * Trivia items must be replaced until the service is destroyed, and the database must keep its
 * rows when opened a second time.
 */
package com.dorsalia.datarbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class ChannelsTest extends Support {

	/**
	 * The text shown before any item arrives; if a test still sees it afterwards, nothing was
	 * fetched.
	 */
	static final String FETCHING = "Fetching Info ...";

	@Test
	public void quoteOfACheckedAuthorAtTheChosenPlaceAndColour() throws Exception {
		choose("display", 2);
		// The colour choice holds the colour value itself, not a spinner position.
		choose("color", Color.YELLOW);
		final RBTService service = ring();
		pump(() -> !service.text.getText().toString().equals(FETCHING), 10);
		// A quote is shown as title and author on two lines, and both lines must match one
		// thtofday row.
		String[] shown = service.text.getText().toString().split("\n");
		assertEquals(1, rows("select count(*) from thtofday where title = ? and author = ?", shown));
		assertEquals("Ring Back Data Quotes", service.channelText.getText().toString());
		assertEquals(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, service.toast.getGravity());
		assertEquals(Color.YELLOW, service.text.getCurrentTextColor());
		service.onDestroy();
	}

	@Test
	public void noCheckedAuthorShowsNoQuote() throws Exception {
		NewsDataAdapter data = new NewsDataAdapter(app()).open();
		for (int id = 1; id <= data.getAuthorRows(); id++) {
			data.setCheckBox(id, false);
		}
		data.close();
		final RBTService service = ring();
		// Waiting for cleanUp and a released wake lock makes the asserts run after the service has
		// given up.
		pump(() -> service.cleanUp && service.wl == null, 10);
		assertEquals(FETCHING, service.text.getText().toString());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void triviaItemsFollowUntilTheCallEnds() throws Exception {
		choose("feedType", 1);
		final RBTService service = ring();
		pump(() -> !service.text.getText().toString().equals(FETCHING), 10);
		assertEquals(1, rows("select count(*) from trivia where title = ?", service.text.getText().toString()));
		assertEquals("Ring Back Data - Trivia Channel", service.channelText.getText().toString());
		final Cursor first = service.cursor;
		// Trivia replaces its cursor while the call lasts; a new cursor proves that a second item
		// came.
		pump(() -> service.cursor != first, 15);
		assertNotSame(first, service.cursor);
		final Thread worker = worker(service);
		service.onDestroy();
		// After onDestroy, the worker thread must end and drop both the cursor and the wake lock.
		pump(() -> service.wl == null && service.cursor == null && !worker.isAlive(), 5);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void activationOneShowsNothing() throws Exception {
		choose("activation", 1);
		final RBTService service = ring();
		pump(() -> service.cleanUp && service.wl == null, 10);
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void secondOpenReusesTheCopiedDatabase() {
		NewsDataAdapter data = new NewsDataAdapter(app()).open();
		data.createNews("kept");
		data.close();
		data = new NewsDataAdapter(app()).open();
		Cursor news = data.fetchAllNews();
		assertTrue(news.moveToFirst());
		assertEquals("kept", news.getString(1));
		// The second open still finds the inserted news row, so the database was not copied over
		// again; it still holds twelve quotes.
		assertEquals(12, data.getThtRows());
		news.close();
		data.close();
	}
}
