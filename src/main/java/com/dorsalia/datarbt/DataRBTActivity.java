/*
 * Builds the main screen. On each creation it raises this screen's local ad counters in Settings
 * and passes them, with the remote values, to MyResources.adsDisplayFlag. It loads a banner when
 * allowed and binds four spinners and a checkbox to the "choice" preferences. Spinner picks go
 * through choose, which writes only changed values, starts the Facebook sign-in for channel 3 and
 * reschedules the refresh alarm when the frequency changes. The lifecycle methods pass pause,
 * resume and destroy on to the banner, run the remote query timing once per MyResources.activity
 * flag and report start and stop to analytics.
 */
package com.dorsalia.datarbt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.facebook.android.Facebook;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * The main screen. It writes the "choice" preferences that RBTService, NewsService and
 * OnBootReceiver read: feedType (0 quotes, 1 trivia, 2 news, 3 Facebook), display (0 top, 1 centre,
 * 2 bottom), color, frequency (0 during the call, 1..6 every 30 min .. 24 h) and activation (1 shows
 * nothing), and after the Facebook sign-in access_token and access_expires.
 */
public class DataRBTActivity extends Activity {

	/** Shared with AuthorDialogActivity: MyResources.adsDisplayFlag shows it on either screen. */
	static InterstitialAd interstitialAd;

	/**
	 * Maps spinner position to stored colour: the "color" preference holds the colour value
	 * itself, so position 1 is stored as Color.YELLOW.
	 */
	private static final int[] COLORS = { Color.WHITE, Color.YELLOW, Color.GREEN, Color.CYAN };

	SharedPreferences prefs;
	AdView adView;
	Settings setting;
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		((MyTracker) getApplication()).getTracker(MyTracker.TrackerName.APP_TRACKER);
		prefs = getSharedPreferences("choice", MODE_PRIVATE);

		setting = Settings.getSettings(this);

		// The same capped counters as AuthorDialogActivity keeps, for this screen.
		if(setting.get_DataRBTActivity_interstitial_counter_app() <= 100000){
			// The counter stops at 100001, because a stored 100000 still passes the check and gets
			// one more increment; the two init counters below stop at 1001 the same way.
			setting.set_DataRBTActivity_interstitial_counter_app(setting.get_DataRBTActivity_interstitial_counter_app() + 1);
		}

		if(setting.get_DataRBTActivity_init_interstitial_app() <= 1000){
			setting.set_DataRBTActivity_init_interstitial_app(setting.get_DataRBTActivity_init_interstitial_app() + 1);}

		if(setting.get_DataRBTActivity_init_banner_app() <= 1000){
			setting.set_DataRBTActivity_init_banner_app(setting.get_DataRBTActivity_init_banner_app() + 1);}

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		// Loading starts before adsDisplayFlag decides for this screen, and each onCreate replaces
		// the shared ad with a new one.
		interstitialAd.loadAd(new AdRequest.Builder().build());

		// 102 is this activity's interstitial id.
		MyResources.adsDisplayFlag(setting.get_DataRBTActivity_interstitial(),
				setting.get_DataRBTActivity_interstitial_counter_app(),
				setting.get_DataRBTActivity_interstitial_counter_parse(),
				setting.get_DataRBTActivity_init_interstitial_app(),
				setting.get_DataRBTActivity_init_interstitial_parse(),
				setting.get_DataRBTActivity_interstitial_app_only_once(), DataRBTActivity.this, 102);

		if(setting.get_DataRBTActivity_banner()){
			// Compares the local open count with the remote threshold. With init_banner_parse 2,
			// the first open counts 1 and loads nothing, and the second counts 2 and loads the
			// banner. Otherwise adView stays null, which is why the lifecycle methods check it.
			if(setting.get_DataRBTActivity_init_banner_app() >= setting.get_DataRBTActivity_init_banner_parse()){
				adView = (AdView) this.findViewById(R.id.admain);
				adView.loadAd(new AdRequest.Builder().build());
			}
		}

		// A stored colour not in COLORS leaves position 0, so the spinner shows the first colour.
		int color = prefs.getInt("color", Color.WHITE), colorPosition = 0;
		for (int i = 0; i < COLORS.length; i++) {
			if (COLORS[i] == color) {
				colorPosition = i;
			}
		}
		choice(R.id.feedType, "feedType", prefs.getInt("feedType", 0));
		choice(R.id.display, "display", prefs.getInt("display", 0));
		choice(R.id.color, "color", colorPosition);
		choice(R.id.frequency, "frequency", prefs.getInt("frequency", 0));

		CheckBox activation = (CheckBox) findViewById(R.id.activation);
		activation.setChecked(prefs.getInt("activation", 0) == 1);
		activation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putInt("activation", isChecked ? 1 : 0).commit();
			}
		});

		findViewById(R.id.authors).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DataRBTActivity.this, AuthorDialogActivity.class));
			}
		});
	}

	/**
	 * Selects the stored position before attaching the listener; if the spinner then reports that
	 * same position, choose finds the value unchanged and returns without writing.
	 */
	private void choice(int id, final String key, int position) {
		Spinner spinner = (Spinner) findViewById(id);
		spinner.setSelection(position);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				choose(key, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/** Stores one choice; a new frequency has OnBootReceiver reschedule the refresh alarm. */
	void choose(String key, int position) {
		// Runs before the unchanged-value check, so picking the Facebook channel again still
		// checks the session.
		if (key.equals("feedType") && position == 3) {
			signIn();
		}
		int value = key.equals("color") ? COLORS[position] : position;
		// contains is needed because the default 0 would otherwise match a first choice of 0, and
		// the key would never be stored.
		if (prefs.contains(key) && prefs.getInt(key, 0) == value) {
			return;
		}
		prefs.edit().putInt(key, value).commit();
		if (key.equals("frequency")) {
			// Called directly so the receiver reschedules from the frequency just committed; the
			// tests see frequency 3 become an interval of 10800000 ms, three hours.
			new OnBootReceiver().onReceive(this, new Intent(this, OnBootReceiver.class));
		}
	}

	/** The Facebook channel needs a session: without a valid stored one, sign in and store it. */
	private void signIn() {
		// Restores the last stored token and expiry, so a session that is still valid skips the
		// dialog.
		facebook.setAccessToken(prefs.getString("access_token", null));
		facebook.setAccessExpires(prefs.getLong("access_expires", 0));
		if (!facebook.isSessionValid()) {
			facebook.authorize(this, new String[] { "read_stream" }, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					prefs.edit().putString("access_token", facebook.getAccessToken())
							.putLong("access_expires", facebook.getAccessExpires()).commit();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(adView != null){
			adView.resume();
		}
	}

	@Override
	protected void onPause() {
		if(adView != null){
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if(adView != null){
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The flag is cleared after one use, so later starts skip setQueryFireTime until it is set
		// to true again.
		if(MyResources.activity){
			MyResources.setQueryFireTime(DataRBTActivity.this);
			MyResources.activity=false;
		}
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
