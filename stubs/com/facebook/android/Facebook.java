package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Stand-in for the old Facebook Android SDK session (no usable jar is served here). Graph requests
 * are real HTTP GETs of the Graph path under the base URL that the system property
 * "facebook.graph.url" gives (default the real Graph API address). The sign-in, authorize(), is a
 * plain stand-in: it makes a local session on this device and calls no network.
 */
public class Facebook {

	public static final String GRAPH_URL_PROPERTY = "facebook.graph.url";
	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;

	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/** A session is valid with a token that has not expired; 0 means it never expires. */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** The plain local sign-in: a new token valid for 60 days, handed to the listener at once. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/** Reads the Graph path; an HTTP error status is reported as a FacebookError with its body. */
	public String request(String graphPath) throws IOException {
		URL url = new URL(System.getProperty(GRAPH_URL_PROPERTY, "https://graph.facebook.com/") + graphPath
				+ "?format=json&access_token=" + URLEncoder.encode(accessToken, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (connection.getResponseCode() >= 400) {
			throw new FacebookError(read(connection.getErrorStream()));
		}
		return read(connection.getInputStream());
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while (in != null && (length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		return out.toString("UTF-8");
	}

	public interface DialogListener {
		void onComplete(Bundle values);
	}
}
