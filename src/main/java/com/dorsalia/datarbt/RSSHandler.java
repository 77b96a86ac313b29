package com.dorsalia.datarbt;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the title of each item into an RSSFeed. The channel's own title comes before the first
 * item and is skipped.
 */
public class RSSHandler extends DefaultHandler {

	private final RSSFeed feed = new RSSFeed();
	private boolean gotItem = false;
	private StringBuilder title = null;

	public RSSFeed getFeed() {
		return feed;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("item")) {
			gotItem = true;
		} else if (name.equals("title") && gotItem) {
			title = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (title != null) {
			title.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (title != null) {
			feed.titles.add(title.toString());
			title = null;
		}
	}
}
