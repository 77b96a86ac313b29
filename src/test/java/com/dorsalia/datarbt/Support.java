package com.dorsalia.datarbt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: a local HTTP server, the main looper pump, and services started as the app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class Support {

	HttpServer server;
	/** Each request the server got: method, URI, then the body. */
	final List<String> requests = new CopyOnWriteArrayList<String>();

	Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Serves every path on 127.0.0.1:port with one status and body. */
	void serve(int port, final int status, final String body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	/** Points the code's fixed http:// addresses at the local server. */
	void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Runs the main looper until done holds, failing after the given seconds. */
	static void pump(Callable<Boolean> done, int seconds) throws Exception {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!done.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The phone rings: DataRBT asks for RBTService, which is started with that intent. */
	RBTService ring() {
		Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		new DataRBT().onReceive(app(), call);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return Robolectric.buildService(RBTService.class, started).create().startCommand(0, 1).get();
	}

	void choose(String key, int value) {
		app().getSharedPreferences("choice", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
}
