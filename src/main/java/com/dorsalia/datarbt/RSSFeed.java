package com.dorsalia.datarbt;

import java.util.ArrayList;
import java.util.List;

/** The item titles of one RSS document, in document order. */
public class RSSFeed {

	final List<String> titles = new ArrayList<String>();
}
