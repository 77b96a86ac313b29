package com.facebook.android;

/** Stand-in for the old Facebook Android SDK's error: the Graph API answered with an error. */
public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
