/*
 * Wraps the "settings" preferences file with one getter and one setter per key. For each of the
 * two screens it holds an interstitial flag, local and remote counters and thresholds, an
 * only-once flag, and a banner flag with its open count and threshold. It also holds the query
 * flag, interval and last fire time. Every setter commits at once, so a value written through one
 * wrapper is read by the next, even though getSettings creates a new wrapper over the same file on
 * each call.
 */
package com.dorsalia.datarbt;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ad settings: the counters that the screens keep on this device ("_app") and the values that
 * MyResources reads from the Parse class "DataRbt" ("_parse", the flags and the query interval).
 */
public class Settings {

	/**
	 * Opened in private mode; within a process, all instances share the one preferences object the
	 * platform keeps for this file name.
	 */
	private final SharedPreferences prefs;

	private Settings(Context context) {
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static Settings getSettings(Context context) {
		return new Settings(context);
	}

	/**
	 * False until the remote row with act_Id 102 sets it, as the tests expect.
	 */
	public boolean get_DataRBTActivity_interstitial() {
		return prefs.getBoolean("DataRBTActivity_interstitial", false);
	}

	public void set_DataRBTActivity_interstitial(boolean value) {
		prefs.edit().putBoolean("DataRBTActivity_interstitial", value).commit();
	}

	/**
	 * Local count of main-screen opens, raised in DataRBTActivity.onCreate up to 100001; the tests
	 * expect adsDisplayFlag to store -1 here once it has used the ad.
	 */
	public int get_DataRBTActivity_interstitial_counter_app() {
		return prefs.getInt("DataRBTActivity_interstitial_counter_app", 0);
	}

	public void set_DataRBTActivity_interstitial_counter_app(int value) {
		prefs.edit().putInt("DataRBTActivity_interstitial_counter_app", value).commit();
	}

	/**
	 * Remote count taken from act_Counter of row 102; it is 0 while no row has been stored.
	 */
	public int get_DataRBTActivity_interstitial_counter_parse() {
		return prefs.getInt("DataRBTActivity_interstitial_counter_parse", 0);
	}

	public void set_DataRBTActivity_interstitial_counter_parse(int value) {
		prefs.edit().putInt("DataRBTActivity_interstitial_counter_parse", value).commit();
	}

	/**
	 * Local open count, capped at 1001, which is compared with init_interstitial_parse.
	 */
	public int get_DataRBTActivity_init_interstitial_app() {
		return prefs.getInt("DataRBTActivity_init_interstitial_app", 0);
	}

	public void set_DataRBTActivity_init_interstitial_app(int value) {
		prefs.edit().putInt("DataRBTActivity_init_interstitial_app", value).commit();
	}

	public int get_DataRBTActivity_init_interstitial_parse() {
		return prefs.getInt("DataRBTActivity_init_interstitial_parse", 0);
	}

	public void set_DataRBTActivity_init_interstitial_parse(int value) {
		prefs.edit().putInt("DataRBTActivity_init_interstitial_parse", value).commit();
	}

	/**
	 * Defaults to true, unlike every other flag here.
	 */
	public boolean get_DataRBTActivity_interstitial_app_only_once() {
		return prefs.getBoolean("DataRBTActivity_interstitial_app_only_once", true);
	}

	public void set_DataRBTActivity_interstitial_app_only_once(boolean value) {
		prefs.edit().putBoolean("DataRBTActivity_interstitial_app_only_once", value).commit();
	}

	public boolean get_DataRBTActivity_banner() {
		return prefs.getBoolean("DataRBTActivity_banner", false);
	}

	public void set_DataRBTActivity_banner(boolean value) {
		prefs.edit().putBoolean("DataRBTActivity_banner", value).commit();
	}

	/**
	 * Local banner open count. DataRBTActivity loads the banner once this count reaches
	 * init_banner_parse, so that key's default of 0 lets the first open load it.
	 */
	public int get_DataRBTActivity_init_banner_app() {
		return prefs.getInt("DataRBTActivity_init_banner_app", 0);
	}

	public void set_DataRBTActivity_init_banner_app(int value) {
		prefs.edit().putInt("DataRBTActivity_init_banner_app", value).commit();
	}

	public int get_DataRBTActivity_init_banner_parse() {
		return prefs.getInt("DataRBTActivity_init_banner_parse", 0);
	}

	public void set_DataRBTActivity_init_banner_parse(int value) {
		prefs.edit().putInt("DataRBTActivity_init_banner_parse", value).commit();
	}

	/**
	 * The AuthorDialogActivity keys mirror the main-screen ones; its remote rows are 104 for the
	 * interstitial and 103 for the banner.
	 */
	public boolean get_AuthorDialogActivity_interstitial() {
		return prefs.getBoolean("AuthorDialogActivity_interstitial", false);
	}

	public void set_AuthorDialogActivity_interstitial(boolean value) {
		prefs.edit().putBoolean("AuthorDialogActivity_interstitial", value).commit();
	}

	public int get_AuthorDialogActivity_interstitial_counter_app() {
		return prefs.getInt("AuthorDialogActivity_interstitial_counter_app", 0);
	}

	public void set_AuthorDialogActivity_interstitial_counter_app(int value) {
		prefs.edit().putInt("AuthorDialogActivity_interstitial_counter_app", value).commit();
	}

	public int get_AuthorDialogActivity_interstitial_counter_parse() {
		return prefs.getInt("AuthorDialogActivity_interstitial_counter_parse", 0);
	}

	public void set_AuthorDialogActivity_interstitial_counter_parse(int value) {
		prefs.edit().putInt("AuthorDialogActivity_interstitial_counter_parse", value).commit();
	}

	public int get_AuthorDialogActivity_init_interstitial_app() {
		return prefs.getInt("AuthorDialogActivity_init_interstitial_app", 0);
	}

	public void set_AuthorDialogActivity_init_interstitial_app(int value) {
		prefs.edit().putInt("AuthorDialogActivity_init_interstitial_app", value).commit();
	}

	public int get_AuthorDialogActivity_init_interstitial_parse() {
		return prefs.getInt("AuthorDialogActivity_init_interstitial_parse", 0);
	}

	public void set_AuthorDialogActivity_init_interstitial_parse(int value) {
		prefs.edit().putInt("AuthorDialogActivity_init_interstitial_parse", value).commit();
	}

	public boolean get_AuthorDialogActivity_interstitial_app_only_once() {
		return prefs.getBoolean("AuthorDialogActivity_interstitial_app_only_once", true);
	}

	public void set_AuthorDialogActivity_interstitial_app_only_once(boolean value) {
		prefs.edit().putBoolean("AuthorDialogActivity_interstitial_app_only_once", value).commit();
	}

	public boolean get_AuthorDialogActivity_banner() {
		return prefs.getBoolean("AuthorDialogActivity_banner", false);
	}

	public void set_AuthorDialogActivity_banner(boolean value) {
		prefs.edit().putBoolean("AuthorDialogActivity_banner", value).commit();
	}

	public int get_AuthorDialogActivity_init_banner_app() {
		return prefs.getInt("AuthorDialogActivity_init_banner_app", 0);
	}

	public void set_AuthorDialogActivity_init_banner_app(int value) {
		prefs.edit().putInt("AuthorDialogActivity_init_banner_app", value).commit();
	}

	public int get_AuthorDialogActivity_init_banner_parse() {
		return prefs.getInt("AuthorDialogActivity_init_banner_parse", 0);
	}

	public void set_AuthorDialogActivity_init_banner_parse(int value) {
		prefs.edit().putInt("AuthorDialogActivity_init_banner_parse", value).commit();
	}

	/**
	 * Set when a remote query succeeds; a failed query leaves it false.
	 */
	public boolean get_Query_flag() {
		return prefs.getBoolean("Query_flag", false);
	}

	public void set_Query_flag(boolean value) {
		prefs.edit().putBoolean("Query_flag", value).commit();
	}

	/**
	 * Taken from act_Counter of row 1001. The tests treat it as hours: with 6, a fire time one
	 * hour old is kept and one seven hours old is replaced.
	 */
	public int get_Query_Time() {
		return prefs.getInt("Query_Time", 0);
	}

	public void set_Query_Time(int value) {
		prefs.edit().putInt("Query_Time", value).commit();
	}

	/**
	 * Milliseconds since the epoch, as the tests set it from System.currentTimeMillis; it is 0
	 * before the first query.
	 */
	public long get_Query_Fire_Time() {
		return prefs.getLong("Query_Fire_Time", 0);
	}

	public void set_Query_Fire_Time(long value) {
		prefs.edit().putLong("Query_Fire_Time", value).commit();
	}
}
