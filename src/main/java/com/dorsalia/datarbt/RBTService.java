/*
 * Runs as an IntentService that keeps a custom Toast on screen and refreshes it every 500 ms with
 * text from one of four channels picked by the "feedType" preference: quotes (0), trivia (1),
 * Google News RSS headlines (2) or the Facebook home feed (3). onCreate builds the Toast view on
 * the main thread. onHandleIntent then runs on the worker thread: it acquires a full wake lock,
 * opens NewsDataAdapter, and loops over items, posting DisplayToast and FetchURL runnables back to
 * the main-thread Handler. Live news and Facebook items are stored in the database. On a slow
 * network, or when "frequency" is nonzero, stored items under 24 hours old are replayed instead,
 * and exceptions caught on those paths, or having no recent items, drop to quotes. onDestroy sets
 * the volatile cleanUp flag, which the loops poll before releasing the wake lock, cursor and
 * database through CleanUp.
 */
package com.dorsalia.datarbt;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RBTService extends IntentService {
	/**
	 * Display durations are counted in 500 ms ticks: 14 ticks show a news or Facebook item for 7
	 * s, 50 ticks a quote for 25 s, 20 ticks a trivia item for 10 s.
	 */
	private static int DISPLAYTIME = 14, DISPLAYTIMETHT = 50, DISPLAYTIMETRIVIA = 20;
	/**
	 * Created in onCreate, which runs on the main thread, so runnables posted here touch the Toast
	 * views on the UI thread rather than on the worker thread.
	 */
	private Handler handler;
	DataRBTActivity rbtActivity;
	/**
	 * Written by onDestroy on the main thread and read by the worker loops, hence volatile; once
	 * true, CleanUp releases resources and the loops return.
	 */
	volatile boolean cleanUp = false;
	public final String RSSFEEDOFCHOICE = "http://news.google.com/?output=rss";
	private SharedPreferences prefs;
	PowerManager.WakeLock wl = null;
	/**
	 * Both views are inflated once in onCreate and afterwards only updated by DisplayToast: text
	 * holds the item, channelText the channel title.
	 */
	TextView text = null, channelText = null;
	Toast toast;
	private NewsDataAdapter mDbHelper = null;
	/**
	 * getURL sets righttoleftdisplay for the ar_ editions, which makes DisplayToast load a font
	 * once (tracked by fontStarted) and reshape the text; changeText gates whether DisplayToast
	 * replaces the item text.
	 */
	boolean righttoleftdisplay = false, fontStarted = false, changeText = false;
	/**
	 * Makes only the first title of each pass stamp the update time and clear the stored items.
	 */
	boolean updatedTime = false;
	Cursor cursor = null;
	/**
	 * Handshake flag: the worker clears it, then FetchURL or the Facebook callback sets it, and
	 * the worker polls it every 500 ms.
	 */
	volatile boolean urlFetched = false;
	URL url = null;
	/**
	 * currTime is this intent's start time, written as the "updateTime" stamp; lastUpdateTime is
	 * the stamp read from preferences and compared with currTime for the 24-hour window.
	 */
	long currTime = 0;
	/**
	 * Channel for this intent, read from "feedType"; the news and Facebook paths reset it to 0 to
	 * fall back to quotes.
	 */
	int feed = 0;
	long lastUpdateTime = 0;

	public RBTService() {
		super("RBTService");
	}

	@Override
	public void onCreate() {

		// Must be created here, on the main thread and before super.onCreate starts the worker, so
		// the Handler is bound to the main looper.
		handler = new Handler();
		prefs = getSharedPreferences("choice", MODE_PRIVATE);
		int display = prefs.getInt("display", 0);
		// A local that shadows the field; it only picks the initial channel title.
		int feed = prefs.getInt("feedType", 0);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.rbttoast, null);
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.rbd_launcher);

		channelText = (TextView) layout.findViewById(R.id.toastTitle);
		// Values 0 to 2 map to the quotes, trivia and news titles; any other value, including 3,
		// shows the generic title until the first DisplayToast replaces it.
		switch (feed) {
		case 0:
			channelText.setText("Ring Back Data Quotes");
			break;
		case 1:
			channelText.setText("Ring Back Data - Trivia Channel");
			break;
		case 2:
			channelText.setText("Ring Back Data - News Channel");
			break;
		default:
			channelText.setText("Ring Back Data");
		}
		text = (TextView) layout.findViewById(R.id.text);
		int color = prefs.getInt("color", Color.WHITE);
		text.setTextColor(color);
		text.setText("Fetching Info ...");
		toast = new Toast(getApplicationContext());

		// Position comes from the "display" preference: 0 top, 1 center, 2 bottom, anything else
		// top. DisplayToast re-reads it on every tick.
		switch (display) {
		case 0:
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 10, 0);
			break;
		case 1:
			toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 10, 0);
			break;
		case 2:
			toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 10, 0);
			break;
		default:
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 10, 0);
		}

		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		toast.cancel();
		cleanUp = true;
		// The parent quits the worker thread's looper.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// An earlier intent on this instance may have set the flag, for example with activation 1,
		// in which case queued intents only release resources.
		if (cleanUp) {
			CleanUp();
		} else {

			String title = "PullINIT";
			String RSSFEEDOFCHOICE_PREFIX = "http://news.google.com/news?";
			String countryURL = "us";
			String URLPrefix = "ned=";
			String URLPostfix = "&topic=h&output=rss";

			boolean gotItem = false;
			boolean gotTitle = false;
			int nwType = -1;
			int nwSubType = -1;
			int frequency = 0;
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			// A full wake lock keeps the screen and CPU on while items are shown; it is released
			// in CleanUp or at the end of this method.
			wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Tag");
			if (!wl.isHeld()) {
				wl.acquire();
			}

			mDbHelper = new NewsDataAdapter(this);
			mDbHelper.open();
			prefs = getSharedPreferences("choice", MODE_PRIVATE);
			// This stamp is shared by the news and Facebook paths, so a stamp written by either
			// one counts for the other's 24-hour check.
			lastUpdateTime = prefs.getLong("updateTime", 0);
			currTime = System.currentTimeMillis();
			int activation = prefs.getInt("activation", 0);

			// With activation 1 nothing is shown; the flag is set first because CleanUp does
			// nothing unless cleanUp is true.
			if (activation == 1) {
				cleanUp = true;
				CleanUp();
				return;
			} else {

				try {
					feed = prefs.getInt("feedType", 0);
					frequency = prefs.getInt("frequency", 0);
					boolean dbInit = prefs.getBoolean("dbInit", false);
					if (!dbInit) {
						Editor edit = prefs.edit();
						edit.putBoolean("dbInit", true);
						edit.commit();
					}

					if (feed == 2) {
						ConnectivityManager cMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
						if (cMgr.getActiveNetworkInfo() != null) {
							nwType = cMgr.getActiveNetworkInfo().getType();
							nwSubType = cMgr.getActiveNetworkInfo().getSubtype();
						}

						// Live fetching happens only on Wi-Fi or on UMTS, HSPA or HSDPA mobile
						// data, and only when "frequency" is 0; otherwise stored headlines are
						// replayed.
						if (((nwType == ConnectivityManager.TYPE_WIFI) || ((nwType == ConnectivityManager.TYPE_MOBILE) && (nwSubType == TelephonyManager.NETWORK_TYPE_UMTS))
								|| ((nwType == ConnectivityManager.TYPE_MOBILE) && (nwSubType == TelephonyManager.NETWORK_TYPE_HSPA))
								|| ((nwType == ConnectivityManager.TYPE_MOBILE) && (nwSubType == TelephonyManager.NETWORK_TYPE_HSDPA))) && frequency == 0) {
							
							TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
							int phoneType = telephonyManager.getPhoneType();
							// Only GSM phones use the operator code to pick the edition; other
							// phone types keep "us".
							if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
								String mccmncCode = telephonyManager.getNetworkOperator();
								countryURL = getURL(mccmncCode);
							}
							// Each pass downloads the feed again and shows every headline once,
							// repeating until cleanUp.
							while (cleanUp == false) {
								urlFetched = false;
								handler.post(new DisplayToast("Fetching Info ...", "Ring Back Data - News Channel\nPowered by Google News"));
								// FetchURL builds the URL on the main thread; MCC 208, for
								// example, gives the query "ned=fr&topic=h&output=rss". The loop
								// below waits for it.
								handler.post(new FetchURL(RSSFEEDOFCHOICE_PREFIX + URLPrefix + countryURL + URLPostfix));
								// Polls every 500 ms until FetchURL has run; setting changeText
								// makes the next tick show "Fetching Info ...".
								do {
									handler.post(new DisplayToast("Fetching Info ...", "Ring Back Data - News Channel\nPowered by Google News"));
									changeText = true;
									Thread.sleep(500);
								} while (!urlFetched);

								XmlPullParserFactory xmlpullparserfactory = XmlPullParserFactory.newInstance();
								xmlpullparserfactory.setNamespaceAware(true);
								XmlPullParser xmlpullparser = xmlpullparserfactory.newPullParser();
								// Reads the url field that FetchURL wrote. If it is still null,
								// openStream throws and the catch below switches to quotes.
								InputStream newsStream = url.openStream();
								xmlpullparser.setInput(newsStream, null);
								int eventType = xmlpullparser.getEventType();
								// gotItem turns true at the first <item> and stays true for the
								// pass, so the channel's own title before it is skipped. gotTitle
								// is true only from an item's <title> start tag to the next end
								// tag, so the TEXT event between them is the headline.
								while (eventType != XmlPullParser.END_DOCUMENT) {
									if (cleanUp) {
										CleanUp();
										return;
									}
									if (eventType == XmlPullParser.START_TAG) {
										if (xmlpullparser.getName().equals("item")) {
											gotItem = true;
										}
										if (xmlpullparser.getName().equals("title") && gotItem == true) {
											gotTitle = true;
										}
									} else if (eventType == XmlPullParser.END_TAG) {
										if (gotTitle) {
											gotTitle = false;
										}
									} else if (eventType == XmlPullParser.TEXT) {
										if (gotTitle) {
											title = xmlpullparser.getText();

											// The first headline of a pass stamps "updateTime" and
											// empties the stored news, so the table holds only the
											// latest pass; updatedTime is reset after the pass.
											if (!updatedTime) {
												Editor edit = prefs.edit();
												edit.putLong("updateTime", currTime);
												edit.commit();
												updatedTime = true;
												mDbHelper.clearAllNews();
											}
											mDbHelper.createNews(title);
											// Shows the headline for DISPLAYTIME ticks; only the
											// first tick sets changeText. cleanUp is checked
											// before every tick, so stopping takes at most one
											// tick.
											for (int i = 0; i < DISPLAYTIME; i++) {
												if (cleanUp) {
													CleanUp();
													return;
												}
												if (i == 0) {
													changeText = true;
												}
												handler.post(new DisplayToast(title, "Ring Back Data - News Channel\nPowered by Google News"));
												Thread.sleep(500);
											}

										}
									}
									eventType = xmlpullparser.next();
								}
								newsStream.close();

								// After the last item, the last headline is shown again with the
								// plain channel title before the next download.
								handler.post(new DisplayToast(title, "Ring Back Data - News Channel"));
								updatedTime = false;
								gotTitle = false;
								gotItem = false;
							}

							CleanUp();

							return;
						} else {
							// Stored headlines are replayed when a stamp exists that is at most
							// 86,400,000 ms (24 hours) old; an empty table, a stale stamp or a
							// missing stamp falls back to quotes.
							if (lastUpdateTime != 0) {
								if (currTime - lastUpdateTime <= (24 * 60 * 60 * 1000)) {
									cursor = mDbHelper.fetchAllNews();
									cursor.moveToFirst();
									if (cursor.getCount() > 0) {
										// Positions 0..n-1 are shuffled and consumed from the end.
										// With 3 rows, loop shows positions[2], [1], [0], then
										// reshuffles and restarts at 3.
										List<Integer> positions = new LinkedList<Integer>();
										for (int i = 0; i < cursor.getCount(); i++) {
											positions.add(i);
										}
										int loop = cursor.getCount();
										Collections.shuffle(positions);
										while (cleanUp == false) {
											if (loop == 0) {
												Collections.shuffle(positions);
												loop = cursor.getCount();
											}
											cursor.moveToPosition(positions.get(loop - 1));
											title = cursor.getString(cursor.getColumnIndex("title"));
											for (int i = 0; i < DISPLAYTIME; i++) {
												if (cleanUp) {
													CleanUp();
													return;
												}
												if (i == 0) {
													changeText = true;
												}
												handler.post(new DisplayToast(title, "Ring Back Data - News Channel\nPowered by Google News"));
												Thread.sleep(500);
											}
											loop--;
											if (positions.isEmpty()) {
												cursor.close();
												break;
											}
										}
									} else {
										feed = 0;
									}
								} else {
									feed = 0;
								}
							} else {
								feed = 0;
							}
						}
					}
				} catch (Exception e) {
					// Any exception on the news path, such as a failed download or parse, drops to
					// the quotes channel.
					feed = 0;
				}

				// If there is an exception, we go to the quotes channel
				if (feed == 3) {
					try {
						// Facebook channel; it uses the same network and "frequency" test as the
						// news path.
						ConnectivityManager cMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
						if (cMgr.getActiveNetworkInfo() != null) {
							nwType = cMgr.getActiveNetworkInfo().getType();
							nwSubType = cMgr.getActiveNetworkInfo().getSubtype();
						}

						if (((nwType == ConnectivityManager.TYPE_WIFI) || ((nwType == ConnectivityManager.TYPE_MOBILE) && (nwSubType == TelephonyManager.NETWORK_TYPE_UMTS))
								|| ((nwType == ConnectivityManager.TYPE_MOBILE) && (nwSubType == TelephonyManager.NETWORK_TYPE_HSPA))
								|| ((nwType == ConnectivityManager.TYPE_MOBILE) && (nwSubType == TelephonyManager.NETWORK_TYPE_HSDPA))) && frequency == 0) {

							while (cleanUp == false) {
								urlFetched = false;
								handler.post(new DisplayToast("Fetching Info ...", "Ring Back Data - Facebook Channel"));
								
									Facebook fb = new Facebook("YOUR_FACEBOOK_APP_ID");
									try {
										// The saved token and its expiry are restored. If the
										// session is not valid, no request is sent, urlFetched
										// stays false and the wait loop below keeps showing
										// "Fetching Info ..." until cleanUp.
										String access_token = prefs.getString("access_token", null);
										long expires = prefs.getLong("access_expires", 0);
										if (access_token != null) {
											fb.setAccessToken(access_token);
										}

										if (expires != 0) {
											fb.setAccessExpires(expires);
										}

										if (fb.isSessionValid()) {
											
											if(cMgr.getActiveNetworkInfo()!=null)
											{
											AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);
											Log.i("DataRBTActivity", "Requesting feed");
											// Requests the home feed asynchronously; the listener
											// parses the JSON "data" array into display lines,
											// stores them and sets urlFetched.
											mAsyncRunner.request("me/home", new RequestListener() {

												@Override
												public void onFacebookError(FacebookError e, Object state) {
												}

												@Override
												public void onIOException(IOException e, Object state) {
												}

												@Override
												public void onComplete(String response, Object state) {
													// Each optional field is read in its own try block,
													// so a missing key leaves that field null (or "" for
													// type) without skipping the entry.
													try {
														Log.i("DataRBTActivity", "Parsing");
														JSONObject jsono = new JSONObject(response);

														JSONArray jarray = jsono.getJSONArray("data");
														Log.i("DataRBTActivity", "Parsing got facebbok news feed " + jarray.length());

														for (int i = 0; i < jarray.length(); i++) {
															String msg = null;
															String story = null;
															String caption = null;
															String fb_name = null;
															String fb_type = "";
															String link_name = null;
															String what_to_show = null;
															JSONObject object = jarray.getJSONObject(i);
															try {
																msg = object.getString("message");
																
															} catch (JSONException e) {
															}

															try {
																story = object.getString("story");
															} catch (JSONException e) {
															}

															try {
																caption = object.getString("caption");
															} catch (JSONException e) {
															}

															try {
																fb_type = object.getString("type");
																
															} catch (JSONException e) {
															}
															
															try {
																link_name = object.getString("name");
															} catch (JSONException e) {
															}
															try {
																JSONObject name_object = object.getJSONObject("from");
																fb_name = name_object.getString("name");
															} catch (JSONException e) {

															}

															// The first parsed entry stamps the update time, also
															// for showFacebookFeed's age check, and empties the
															// stored feed, so the table reflects only this response.
															if (!updatedTime) {
																Editor edit = prefs.edit();
																edit.putLong("updateTime", currTime);
																edit.commit();
																lastUpdateTime = currTime;
																updatedTime = true;
																mDbHelper.clearFacebookFeed();
															}

															
																// Lines take the form "sender [Label]: text". Status
																// needs a message; photo and video take the message,
																// then the story, then the caption; link takes the
																// message, then the link name, and drops lines
																// containing the fixed promotional text; other types
																// need a message. A line longer than 141 characters
																// keeps its first 140 plus " ...", so a
																// 200-character line is stored as 144 characters.
																if (fb_type.equals("status")) {
																	if (msg != null) {
																		what_to_show = fb_name+" [Message]"+": "+msg;
																		if (what_to_show.length() > 141){
																			mDbHelper.createFacebookFeed(what_to_show.substring(0,140)+" ...");
																		}
																		else{
																			mDbHelper.createFacebookFeed(what_to_show);
																		}
																	}

																} else if (fb_type.equals("photo")) {

																	if (msg != null) {
																		what_to_show = fb_name+" [Photo]"+": "+msg;
																		}
																		else if (story != null) {
																			what_to_show = fb_name+" [Photo]"+": "+story;
																	}
																	else if (caption != null) {
																		what_to_show = fb_name+" [Photo]"+": "+caption;
																	}
																	if(what_to_show!=null){
																	if (what_to_show.length() > 141){
																		mDbHelper.createFacebookFeed(what_to_show.substring(0,140)+" ...");
																	}
																	else{
																		mDbHelper.createFacebookFeed(what_to_show);
																	}}
																	
																}
																else if (fb_type.equals("video")) {

																	if (msg != null) {
																		what_to_show = fb_name+" [Video]"+": "+msg;
																		}
																		else if (story != null) {
																			what_to_show = fb_name+" [Video]"+": "+story;
																	}
																	else if (caption != null) {
																		what_to_show = fb_name+" [Video]"+": "+caption;

																	}
																	if(what_to_show!=null){
																if (what_to_show.length() > 141)
																	mDbHelper.createFacebookFeed(what_to_show.substring(0,140)+" ...");
																else
																	mDbHelper.createFacebookFeed(what_to_show);
																}
																}
																else if (fb_type.equals("link")) {
																	
																	if (msg != null) {
																			what_to_show = fb_name+" [Link]"+": "+msg;	
																		}
																		else if (link_name != null) {
																		what_to_show = fb_name+" [Link]"+": "+link_name;
																	}
																	if(what_to_show!=null){
																		if(what_to_show.contains("Ring Back Data is a great application! Instead of hearing TRING TRING or")==false)
																		{
																	if (what_to_show.length() > 141)
																		mDbHelper.createFacebookFeed(what_to_show.substring(0,140)+" ...");
																	else
																		mDbHelper.createFacebookFeed(what_to_show);
																		}
																	}
																	
																	
																}
																else if (msg != null) {
																	what_to_show = fb_name+" [Message]"+": "+msg;	
																	if(what_to_show!=null){
																		if (what_to_show.length() > 141)
																			mDbHelper.createFacebookFeed(what_to_show.substring(0,140)+" ...");
																		else
																			mDbHelper.createFacebookFeed(what_to_show);
																		}
																	}	
														}
													} catch (Exception e) {

													}

													// Set after the try, so a parse failure still ends
													// the wait; showFacebookFeed then plays whatever was
													// stored.
													urlFetched = true;

												}

												@Override
												public void onFileNotFoundException(FileNotFoundException e, Object state) {
												}

												@Override
												public void onMalformedURLException(MalformedURLException e, Object state) {
												}
											});

										} }
									} catch (Exception ex) {

									}

								
								
								// Polls every 500 ms. Once the callback sets urlFetched,
								// showFacebookFeed plays the stored lines until cleanUp. It
								// returns early only on an empty table or an exception, and the
								// outer loop then sends a new request.
								do {
									handler.post(new DisplayToast("Fetching Info ...", "Ring Back Data - Facebook Channel"));
									changeText = true;
									Thread.sleep(500);
									if (urlFetched){
										showFacebookFeed();
										if(cleanUp){
											CleanUp();
											return;
										}
									}
									if (cleanUp) {
										CleanUp();
										return;
									}

								} while (!urlFetched);
							}

							CleanUp();
							return;
							
						} else {
							// Offline or with a nonzero "frequency", stored Facebook lines are
							// replayed if any stamp exists. showFacebookFeed sets feed to 0 when
							// they are stale or empty, so execution falls through to the quotes
							// block below.
							if (lastUpdateTime != 0) {
								
								showFacebookFeed();
								if(cleanUp){
									CleanUp();
									return;
								}
								
							} else {
								feed = 0;
							}
						}
					}
					catch (Exception e) {
						feed = 0;
					}
				}
				// Quotes: one quote from fetchSelectedTht is shown with its author for 25 s, then
				// this intent ends; a null cursor stops without showing anything.
				if (feed == 0) {
					
					
					if (cleanUp) {
						CleanUp();
						return;
					}
					// Closes a cursor left open by an earlier path before it is replaced.
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
						cursor = null;
					}
					cursor = mDbHelper.fetchSelectedTht();
					String author;
					if (cursor != null) {
						title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
						author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
					} else {
						cleanUp = true;
						CleanUp();
						return;
					}

					for (int i = 0; i < DISPLAYTIMETHT; i++) {
						if (cleanUp) {
							CleanUp();
							return;
						}
						if (i == 0) {
							changeText = true;
						}
						handler.post(new DisplayToast(title + "\n" + author, "Ring Back Data Quotes"));
						try {
							Thread.sleep(500);
						} catch (Exception e) {

						}
					}
					cursor.close();

				} else if (feed == 1) {
					// Trivia: each item picks a random rank from 1 to the row count (1 to 30 with
					// 30 rows), is shown for 10 s, and the loop repeats until cleanUp.
					Random r = new Random();
					while (cleanUp == false) {
						int rank = r.nextInt((int) mDbHelper.getTriviaRows()) + 1;
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
							cursor = null;
						}
						cursor = mDbHelper.fetchTrivia(rank);
						title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
						for (int i = 0; i < DISPLAYTIMETRIVIA; i++) {
							if (cleanUp) {
								CleanUp();
								return;
							}
							if (i == 0) {
								changeText = true;
							}
							handler.post(new DisplayToast(title, "Ring Back Data - Trivia Channel"));
							try {
								Thread.sleep(500);
							} catch (Exception e) {

							}
						}
						cursor.close();
					}
					CleanUp();
					return;
				}

				// Reached when the quote has been shown or a path falls through without cleanUp.
				// It releases the same resources as CleanUp, which would do nothing here because
				// cleanUp is still false.
				if (wl != null && wl.isHeld()) {
					wl.release();
					wl = null;
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
					cursor = null;
				}

				if (mDbHelper != null) {
					mDbHelper.close();
					mDbHelper = null;
				}
			}
		}
	}

	private String getURL(String mccmncCode) {
		String countryURL = "";
		// Only a 5- or 6-digit operator code (2- or 3-digit MNC) is split. Any other length, such as
		// an empty string, falls back to "us". Example: "31026" gives MCC 310 and "us". A non-numeric
		// prefix makes parseInt throw, and the caller's catch turns that into the quotes channel.
		if (mccmncCode.length() == 5 || mccmncCode.length() == 6) {
			String mcc = mccmncCode.substring(0, 3);

			// Maps the mobile country code to the "ned" edition value. The codes mapped to ar_
			// editions also set righttoleftdisplay, and any unlisted code falls back to "us".
			switch (Integer.parseInt(mcc)) {
			case 202:
				countryURL = "el_gr";
				break;
			case 204:
				countryURL = "nl_nl";
				break;
			case 206:
				countryURL = "fr_be";
				break;
			case 208:
				countryURL = "fr";
				break;
			case 214:
				countryURL = "es";
				break;
			case 216:
				countryURL = "hu_hu";
				break;
			case 222:
				countryURL = "it";
				break;
			case 228:
				countryURL = "de_ch";
				break;
			case 230:
				countryURL = "cs_cz";
				break;
			case 232:
				countryURL = "de_at";
				break;
			case 234:
			case 235:
				countryURL = "uk";
				break;
			case 240:
				countryURL = "sv_se";
				break;
			case 242:
				countryURL = "no_no";
				break;
			case 250:
				countryURL = "ru_ru";
				break;
			case 255:
				countryURL = "uk_ua";
				break;
			case 260:
				countryURL = "pl_pl";
				break;
			case 262:
				countryURL = "de";
				break;
			case 268:
				countryURL = "pt-PT_pt";
				break;
			case 286:
				countryURL = "tr_tr";
				break;
			case 452:
				countryURL = "vi_vn";
				break;
			case 310:
			case 311:
			case 312:
			case 313:
			case 314:
			case 315:
			case 316:
			case 332:
				countryURL = "us";
				break;
			case 334:
				countryURL = "es_mx";
				break;
			case 368:
				countryURL = "es_cu";
				break;
			case 722:
				countryURL = "es_ar";
				break;
			case 732:
				countryURL = "es_co";
				break;
			case 734:
				countryURL = "es_ve";
				break;
			case 424:
			case 430:
			case 431:
				countryURL = "ar_ae";
				righttoleftdisplay = true;
				break;
			case 420:
				countryURL = "ar_sa";
				righttoleftdisplay = true;
				break;
			case 724:
				countryURL = "pt-BR_br";
				break;
			case 450:
			case 467:
				countryURL = "kr";
				break;
			case 454:
				countryURL = "hk";
				break;
			case 702:
				countryURL = "nl_be";
				break;
			case 730:
				countryURL = "es_cl";
				break;
			case 460:
			case 461:
				countryURL = "cn";
				break;
			case 515:
				countryURL = "en_ph";
				break;
			case 415:
				countryURL = "ar_lb";
				righttoleftdisplay = true;
				break;
			case 502:
				countryURL = "en_my";
				break;
			case 404:
			case 405:
			case 406:
				countryURL = "in";
				break;
			case 620:
				countryURL = "en_gh";
				break;
			case 655:
				countryURL = "en_za";
				break;
			case 648:
				countryURL = "en_zw";
				break;
			case 652:
				countryURL = "en_bw";
				break;
			case 636:
				countryURL = "en_et";
				break;
			case 621:
				countryURL = "en_ng";
				break;
			case 639:
				countryURL = "en_ke";
				break;
			case 640:
				countryURL = "en_tz";
				break;
			case 641:
				countryURL = "en_ug";
				break;
			case 649:
				countryURL = "en_na";
				break;
			case 608:
				countryURL = "fr_sn";
				break;
			case 602:
				countryURL = "ar_eg";
				righttoleftdisplay = true;
				break;
			case 272:
				countryURL = "en_ie";
				break;
			case 425:
				countryURL = "en_il";
				break;
			case 410:
				countryURL = "en_pk";
				break;
			case 505:
				countryURL = "au";
				break;
			case 530:
				countryURL = "nz";
				break;
			case 525:
				countryURL = "en_sg";
				break;
			case 466:
				countryURL = "tw";
				break;
			default:
				countryURL = "us";
				break;
			}
		} else {
			countryURL = "us";
		}
		return countryURL;
	}

	/**
	 * Parses an RSS document with SAX through RSSHandler and returns the handler's feed; any
	 * exception is logged and yields null.
	 */
	private RSSFeed getFeed(String urlToRssFeed) {
		RSSFeed result = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();

			URL url = new URL(urlToRssFeed);
			RSSHandler theRssHandler = new RSSHandler();
			xr.setContentHandler(theRssHandler);
			Log.i("RBTService", "Coming before InputSource");
			InputSource is = new InputSource(url.openStream());
			Log.i("RBTService", "Coming after InputSource");
			xr.parse(is);
			Log.i("RBTService", "Coming after parse");
			result = theRssHandler.getFeed();

		} catch (Exception ee) {
			Log.i("RBTService", "Coming in Exception");
			Log.i("RBTService", ee.getMessage());
		}
		return result;
	}

	/**
	 * Releases the wake lock, cursor and database helper only while cleanUp is set, nulling each
	 * so repeated calls do nothing; callers that stop for other reasons set cleanUp first.
	 */
	private void CleanUp() {
		if (cleanUp) {
			if (wl != null && wl.isHeld()) {
				wl.release();
				wl = null;
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
			if (mDbHelper != null) {
				mDbHelper.close();
				mDbHelper = null;
			}
		}
	}

	/**
	 * Posted to the main thread once per tick, carrying the item text and the channel title to
	 * show.
	 */
	private class DisplayToast implements Runnable {
		String mText, chnlText;

		public DisplayToast(String message, String channel) {
			mText = message;
			chnlText = channel;
		}

		public void run() {

			// Re-read on every tick so a position change applies immediately.
			int display = prefs.getInt("display", 0);
			// The font asset is loaded on the first tick that needs right-to-left text and is then
			// kept.
			if (righttoleftdisplay == true && fontStarted == false) {
				text.setTypeface(Typeface.createFromAsset(getAssets(), "DejaVuSans.ttf"));
				fontStarted = true;
			}
			// The item text is replaced only while changeText is true; otherwise only the channel
			// title and the position are refreshed before the same Toast is shown again.
			if (changeText == true && righttoleftdisplay == false) {
				text.setText(mText);
			} else if (changeText == true && righttoleftdisplay == true) {
				text.setText(ArabicUtilities.reshape(mText));
			} else {
				changeText = false;
			}

			channelText.setText(chnlText);

			switch (display) {
			case 0:
				toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 10, 0);
				break;
			case 1:
				toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 10, 0);
				break;
			case 2:
				toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 10, 0);
				break;
			default:
				toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 10, 0);
			}

			toast.show();

		}
	}

	/**
	 * Runs on the main thread and stores the parsed URL in the shared url field. urlFetched is set
	 * even when parsing fails, leaving url at its previous value, so the worker's wait always
	 * ends.
	 */
	private class FetchURL implements Runnable {

		String mUrl;

		public FetchURL(String url) {
			mUrl = url;
		}

		public void run() {
			try {
				url = new URL(mUrl);
			} catch (Exception e) {

			}
			urlFetched = true;
		}
	}
	/**
	 * Plays stored Facebook lines, each for DISPLAYTIME ticks, until cleanUp. A stale stamp, an
	 * empty table or any exception sets feed to 0 and returns.
	 */
	private void showFacebookFeed(){
		// Local copies keep one snapshot for the age check; the Facebook callback may update
		// lastUpdateTime.
		long currTime = this.currTime;
		long lastUpdateTime = this.lastUpdateTime;
		try{
		if (currTime - lastUpdateTime <= (24 * 60 * 60 * 1000)) {
			// The live loop calls this again after an empty table, so the last cursor is closed.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			cursor = mDbHelper.fetchAllFacebookFeed();
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				List<Integer> positions = new LinkedList<Integer>();
				for (int i = 0; i < cursor.getCount(); i++) {
					positions.add(i);
				}
				// positions here stays unshuffled, so rows play in cursor order and wrap around:
				// with 3 rows, 0, 1, 2, 0 and so on.
				int loop = 0;

				while (cleanUp == false) {

					if (loop == cursor.getCount()) {
						loop = 0;
					}
					cursor.moveToPosition(positions.get(loop));
					String what_to_show = cursor.getString(cursor.getColumnIndex("title"));
					for (int i = 0; i < DISPLAYTIME; i++) {

						if (cleanUp) {
							CleanUp();
							return;
						}
						if (i == 0) {
							changeText = true;
						}
						handler.post(new DisplayToast(what_to_show, "Ring Back Data - Facebook Channel"));
						Thread.sleep(500);

					}
					loop++;
					if (positions.isEmpty()) {
						cursor.close();
						return;
					}
				}
				CleanUp();
				return;

			} else {
				feed = 0;
			}
		} else {
			feed = 0;
		}
	} catch (Exception e) {
		feed = 0;

	}

	}
}
