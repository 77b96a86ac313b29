package com.dorsalia.datarbt;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Shared by the tests: a local HTTP server, the main looper pump, and services started as the app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class Support {

	HttpServer server;
	/** Each request the server got: method, URI, then the body. */
	final List<String> requests = new CopyOnWriteArrayList<String>();

	Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Serves every path on 127.0.0.1:port (0: any free port) with one status and body; gives the port. */
	int serve(int port, final int status, final String body) throws Exception {
		stopServer();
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
		return server.getAddress().getPort();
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

	/** Counts the rows of the bundled database that match, read from the helper's own file. */
	long rows(String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("data").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, args);
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		db.close();
		return n;
	}

	void wifi() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts NewsService as OnAlarmReceiver does and waits until its run has ended. */
	NewsService refresh() throws Exception {
		new OnAlarmReceiver().onReceive(app(), null);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		final NewsService service = Robolectric.buildService(NewsService.class, started).create().startCommand(0, 1).get();
		pump(() -> shadowOf(service).isStoppedBySelf(), 15);
		return service;
	}

	/** The thread that handles a service's intents; it ends once the service is destroyed. */
	static Thread worker(IntentService service) {
		return ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread();
	}

	SharedPreferences choice() {
		return app().getSharedPreferences("choice", Context.MODE_PRIVATE);
	}

	void choose(String key, int value) {
		choice().edit().putInt(key, value).commit();
	}
}
