package com.google.android.gms.analytics;

/** Stand-in for Google Analytics' Tracker (not served here): it tracks nothing. */
public class Tracker {
}
