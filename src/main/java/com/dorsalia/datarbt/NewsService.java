/*
 * Fetches a news feed in the background and stores its entries in a local database through
 * NewsDataAdapter. Each intent reads the "feedType" preference: 2 pulls a Google News RSS feed
 * whose edition comes from the phone's mobile country code via getURL, 3 requests the user's
 * Facebook home feed, and any other value does nothing. If no network is active, wifi is
 * reconnected or switched on and the worker waits up to five seconds. The first parsed entry
 * clears the stored feed and records "updateTime". Wifi and the database are released at the end
 * of the intent, in the Facebook callback, or in onDestroy.
 */
package com.dorsalia.datarbt;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewsService extends IntentService {
	
	/**
	 * Database adapter opened for each fetch; every close on the fetch paths also sets it back to
	 * null, so later cleanup skips it.
	 */
	NewsDataAdapter mDbHelper = null;
	/**
	 * Acquired only when wifi was already enabled but no network was active; whichever cleanup
	 * path runs first releases it and sets it to null.
	 */
	WifiManager.WifiLock wifiLock = null;
	/**
	 * Assigned when no network was active at the start of a fetch; while non-null, the cleanup
	 * paths disconnect wifi.
	 */
	WifiManager wifiManager = null;
	SharedPreferences prefs = null;
	/**
	 * Set when the first item is parsed and reset for each intent. The old stored feed is cleared
	 * only then, so an empty or failed fetch keeps the previous entries.
	 */
	boolean updatedTime = false;
	/**
	 * Start time of the current intent, written to "updateTime" together with the first parsed
	 * entry.
	 */
	long currTime = 0;
	/**
	 * Feed type of the current intent; the final cleanup and onDestroy skip the wifi steps for
	 * feed 3, whose callback does them itself.
	 */
	int feed = 0; 
	/**
	 * Set by the Facebook request callbacks and polled by the worker thread. Every callback must
	 * set it, or the wait loop never ends. It is volatile so that the worker sees the callback's
	 * write, and cleared before each request.
	 */
	volatile boolean fbRequestComplete = false;
	/**
	 * The name labels the IntentService worker thread.
	 */
	public NewsService() {
		super("NewsService");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	  
	   /**
	    * Runs when the service stops; it releases wifi and the database if a fetch left them, and
	    * swallows any exception so the parent teardown is still reached.
	    */
	   @Override 
	   public void onDestroy() 
	   { 
		   try
		   { 
				if (feed!=3) /*not the facebook feed*/
				{
					if (wifiManager!=null)
						wifiManager.disconnect();
					
					if (wifiLock!=null)
					{
						if ((wifiLock.isHeld()))
						{
							wifiLock.release();
							wifiLock = null;
						}
					}
				}
				if (mDbHelper!=null)
				{
					mDbHelper.close();
				}
		   }
		   catch (Exception e)
		   {
			   
		   }
		   // The parent quits the worker thread's looper.
		   super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		InputStream newsStream = null;
		try
		{
			String RSSFEEDOFCHOICE = "http://news.google.com/news?";
			String URLPrefix = "ned=";
			String URLPostfix = "&topic=h&output=rss";
			boolean gotTitle = false;
			boolean gotItem = false;
			// The same "choice" preferences file holds the "frequency" setting read by
			// OnBootReceiver.
			prefs = getSharedPreferences("choice" , Context.MODE_PRIVATE);
			feed = prefs.getInt("feedType" , 0);

			/** only the Google News (2) and facebook (3) feeds are fetched here */
			if (feed!=2 && feed!=3)
			{
				return;
			}
			
			// Taken before any network wait, so the stored update time marks when this fetch
			// began.
			currTime = System.currentTimeMillis();
			updatedTime = false;
			
			
			ConnectivityManager cMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network, wifi is reconnected under a lock if it is already on, or
			// else switched on; either way the loop below polls for a network.
			if (cMgr.getActiveNetworkInfo() == null)
			{
				wifiManager =  (WifiManager)getSystemService(Context.WIFI_SERVICE);		/** turn on wifi if no connection */
				if (wifiManager.isWifiEnabled())
				{
					wifiLock = wifiManager.createWifiLock("Tag");
					wifiLock.acquire();
					wifiManager.reconnect();
				}
				else
					wifiManager.setWifiEnabled(true);
				int loop = 0;
				// The loop ends early once a network is active; after 5 s it falls through anyway,
				// and the later network checks then skip the fetch.
				for (loop=0;loop<10;loop++)															/**wait for 10 x ( 500ms ) for connection */
				{
					Thread.sleep(500);
					if (cMgr.getActiveNetworkInfo()!=null)
					{
						break;
					}
				}
			}
			if (feed==3) /*facebook feed*/
			{
				Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
				try
				{
					// The session is rebuilt from the saved token and expiry; an expiry of 0 is
					// not applied, and without a token no request is made.
					String access_token = prefs.getString("access_token", null);
					long expires = prefs.getLong("access_expires", 0);

					if(access_token != null) {
						facebook.setAccessToken(access_token);
					}

					if(expires != 0) {
						facebook.setAccessExpires(expires);
					}
					if (facebook.isSessionValid() && cMgr.getActiveNetworkInfo()!=null)
					{
						AsyncFacebookRunner fbData = new AsyncFacebookRunner(facebook);
						/*request the user's home feed*/
						Log.i("DataRBTActivity","Requesting feed");
						fbRequestComplete = false;
						// The listener runs on a thread started by AsyncFacebookRunner, not on the
						// worker, which blocks in the loop below until a callback sets the flag.
						fbData.request("me/home",new AsyncFacebookRunner.RequestListener(){
							public void onComplete(String response,Object state)
							{
								try
								{

									// The adapter is opened and closed on the callback thread,
									// before the flag is set, so the worker only resumes once the
									// database is closed.
									mDbHelper = new NewsDataAdapter(NewsService.this);
									mDbHelper.open();
									Log.i("DataRBTActivity","Parsing");
									// A response without a "data" array throws into the catch
									// below, which still releases resources and ends the wait.
									JSONObject json = new JSONObject(response);
									JSONArray data = json.getJSONArray("data");
									Log.i("DataRBTActivity","Parsing got facebbok news feed "+data.length());
									for (int i=0;i<data.length();i++)
									{
										String msg = null;
										String story = null;
										String caption = null;
										String fromName = null;
										String type = "";
										String linkName = null;
										String entry = null;
										// An absent field stays null, or "" for the type:
										// getString throws for a missing key, and each empty
										// catch leaves the variable unset.
										JSONObject jpost = data.getJSONObject(i);
										try {
											msg = jpost.getString("message");
										} catch (JSONException e) {
										}
										try {
											story = jpost.getString("story");
										} catch (JSONException e) {
										}
										try {
											caption = jpost.getString("caption");
										}
										catch (JSONException e)
										{}
										try {
											type = jpost.getString("type");
										}catch (JSONException e)
										{}
										try {
											linkName = jpost.getString("name");
										}catch (JSONException e)
										{}
										try {
											JSONObject jsonname = jpost.getJSONObject("from");
											fromName = jsonname.getString("name");
										}catch (JSONException e)
										{}
										
										// This runs before the type checks, so the first post
										// clears the old entries and stores the update time even
										// if that post itself is not stored.
										if (!updatedTime)
										{
											SharedPreferences.Editor editor = prefs.edit();
											editor.putLong("updateTime", currTime);
											editor.commit();
											updatedTime = true;
											mDbHelper.clearFacebookFeed();
										}
										// A post without "type" is taken as any other type.
										if (type.equals("status"))
										{
											if (msg!=null)
											{
												// A post without "from" leaves fromName null, which
												// string concatenation writes as "null".
												entry = fromName + " [Message]"+": "+ msg ;
												if (entry!=null)
												{
													// Entries over 141 characters are cut to the first
													// 140 plus " ...", so a 200-character entry is
													// stored as 144 characters; one of exactly 141 is
													// kept whole.
													if (entry.length()>141)
													{
														mDbHelper.createFacebookFeed(entry.substring(0, 140)+" ...");
													}
													else
														mDbHelper.createFacebookFeed(entry);
												}
											}
										}
										else if (type.equals("photo"))
										{
											// Text is chosen in order: message, story, caption,
											// then link name; a photo with none of them stores
											// nothing.
											if (msg!=null)
											{
												entry = fromName + " [Photo]"+": "+ msg ;
											}
											else if (story!=null)
											{
												entry = fromName + " [Photo]"+": "+ story;
											}
											else if (caption!=null)
											{
												entry = fromName + " [Photo]"+": "+ caption;
											}
											else if (linkName !=null)
											{
												entry = fromName + " [photo]"+": "+ linkName ;
											}
											if (entry!=null)
											{
												if (entry.length()>141)
												{
													mDbHelper.createFacebookFeed(entry.substring(0, 140)+" ...");
												}
												else
													mDbHelper.createFacebookFeed(entry);
											}
										}
										else if (type.equals("video"))
										{
											if (msg!=null)
											{
												entry = fromName + " [Video]"+": "+ msg;
											}
											else if (story!=null)
											{
												entry = fromName + " [Video]"+": "+ story;
											}
											else if (caption!=null)
											{
												entry = fromName + " [Video]"+": "+ caption;
											}
											else if (linkName !=null)
											{
												// A video with only a link name is tagged [Link]
												// rather than [Video].
												entry = fromName + " [Link]"+": "+ linkName;
											}
											if (entry!=null)
											{
												if (entry.length()>141)
												{
													mDbHelper.createFacebookFeed(entry.substring(0, 140)+" ...");
												}
												else
													mDbHelper.createFacebookFeed(entry);
											}
										}
										else if (type.equals("link"))
										{
											// Links use only the message or the link name; story
											// and caption are ignored.
											if (msg!=null)
											{
												entry = fromName + " [Link]"+": "+ msg;
											}
											else if (linkName !=null)
											{
												entry = fromName + " [Link]"+": "+ linkName;
											}
											// Entries containing this fixed sentence are not
											// stored.
											if ((entry!=null) && (!entry.contains("Ring Back Data is a great application! Instead of hearing TRING TRING or")))
											{
												if (entry.length()>141)
												{
													mDbHelper.createFacebookFeed(entry.substring(0, 140)+" ...");
												}
												else
													mDbHelper.createFacebookFeed(entry);
											}
										}
										else if (msg!=null)
										{
											// Other types are stored only when they carry a
											// message; story, caption and link name are ignored
											// for them.
											entry = fromName + " [Message]"+": "+ msg ;
											if (entry!=null)
											{
												if (entry.length()>141)
												{
													mDbHelper.createFacebookFeed(entry.substring(0, 140)+" ...");
												}
												else
													mDbHelper.createFacebookFeed(entry);
											}
										}
									}
									
									if (mDbHelper!=null)
									{
										mDbHelper.close();
										mDbHelper = null;
									}
									// Wifi is released here because the worker's final block skips
									// feed 3.
									if (wifiManager!=null)
										wifiManager.disconnect();
									
									if (wifiLock!=null)
									{
										if ((wifiLock.isHeld()))
										{
											wifiLock.release();
											wifiLock = null;
										}
									}
									// Set only after cleanup, so the worker's wait ends once
									// resources are released.
									fbRequestComplete = true;
								}
								catch (Exception e)
								{
									if (mDbHelper!=null)
									{
										mDbHelper.close();
										mDbHelper = null;
									}
									if (wifiManager!=null)
										wifiManager.disconnect();
									
									if (wifiLock!=null)
									{
										if ((wifiLock.isHeld()))
										{
											wifiLock.release();
											wifiLock = null;
										}
									}
									fbRequestComplete = true;
								}
							}

							// The error callbacks only end the wait; the database was not opened
							// on these paths and stored entries stay as they were.
							public void onIOException(IOException e, Object state) {
								fbRequestComplete = true;
							}

							public void onFileNotFoundException(FileNotFoundException e,
									Object state) {
								fbRequestComplete = true;
							}

							public void onMalformedURLException(MalformedURLException e,
									Object state) {
								fbRequestComplete = true;
							}

							public void onFacebookError(FacebookError e, Object state) {
								fbRequestComplete = true;
							}

						});
						// Polls every 500 ms with no time limit, so the wait lasts until one of
						// the callbacks above runs.
						while(!fbRequestComplete)
						{
							Thread.sleep(500);
						}
					}

					
				}
				catch (Exception e)
				{
				}
				
			}
			else if (feed==2) /*Google News feed*/
			{
				// Opened even when no network is available; it is closed after the fetch or in the
				// catch.
				mDbHelper = new NewsDataAdapter(this);						/**  database where news items will be added */
				mDbHelper.open();
				if (cMgr.getActiveNetworkInfo()!=null)
				{
					String urlString = RSSFEEDOFCHOICE;
					// Default edition for non-GSM phones; GSM phones derive it from the operator
					// code.
					String countryURL = "us";
					
					TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					if (telephonyManager.getPhoneType()==TelephonyManager.PHONE_TYPE_GSM)
					{
						String mccmncCode = telephonyManager.getNetworkOperator();
						countryURL = getURL(mccmncCode);
					}
					// For example, "uk" yields the query ned=uk&topic=h&output=rss after the base
					// address.
					urlString = urlString+URLPrefix;
					urlString = urlString+countryURL;
					urlString = urlString+URLPostfix;
					
					URL url = new URL(urlString);
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					// With namespaces on, getName returns the local name, so prefixed tags are
					// matched by their local name.
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					newsStream = url.openStream();
					// A null encoding lets the parser detect it from the stream.
					xpp.setInput(newsStream, null);
					int eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) 
					{
						// gotItem is set at the first item and never cleared, so the channel's own
						// title before it is skipped and every title after it is stored; any end
						// tag clears gotTitle.
						if(eventType == XmlPullParser.START_TAG) 
						{
							if (xpp.getName().equals("item"))
							{
								gotItem = true;
							}
							if (xpp.getName().equals("title"))
							{
								if (gotItem)
									gotTitle = true;
							}
						} 
						else if(eventType == XmlPullParser.END_TAG) 
						{
							if (gotTitle==true)
								gotTitle = false;
						} 
						else if(eventType == XmlPullParser.TEXT) 
						{
							if (gotTitle)
							{
								// Each text event inside a title becomes one row, stored in feed
								// order.
								String title = xpp.getText();
								if (!updatedTime)
								{
									SharedPreferences.Editor editor = prefs.edit();
									editor.putLong("updateTime", currTime);
									editor.commit();
									updatedTime = true;
									mDbHelper.clearAllNews();
								}
								mDbHelper.createNews(title);
								
							}
						}
						eventType = xpp.next();
					} 
					
				}
				
			}
			if (feed==2)
			{
				// Feed 3 closes its adapter in the callback, so only feed 2 closes it here.
				if (mDbHelper!=null)
				{
					mDbHelper.close();
					mDbHelper = null;
				}
			}
			
		}
		catch (Exception e)
		{
			// A failure midway keeps the rows already written; once the first title has been
			// stored, the older news is already gone.
			if (mDbHelper!=null)
			{
				mDbHelper.close();
				mDbHelper = null;
			}
		}
		{
			// This plain block follows the catch, so it runs on both the normal and the error
			// path. The news stream is closed on both; the rest is skipped for feed 3, as in
			// onDestroy.
			try
			{
				if (newsStream!=null)
					newsStream.close();
			}
			catch (IOException e)
			{
			}
			if (feed!=3)
			{
				if (wifiManager!=null)
					wifiManager.disconnect();
				
				if (wifiLock!=null)
				{
					if ((wifiLock.isHeld()))
					{
						wifiLock.release();
						wifiLock = null;
					}
				}
			}
		}
	}
	
	/**
	 * Maps a 5- or 6-digit operator code (3-digit MCC plus 2- or 3-digit MNC) to a "ned" value by
	 * MCC, e.g. "23415" gives 234 and "uk". Other lengths and unlisted MCCs return "us". Non-digit
	 * input throws NumberFormatException, which aborts the fetch in onHandleIntent.
	 */
	private String getURL(String mccmncCode)
	{
		String url = "us";
		if (mccmncCode.length()==5 || mccmncCode.length()==6)
		{
			// The first three characters are the MCC; for example "310260" gives 310 and "us".
			int mcc = Integer.parseInt(mccmncCode.substring(0, 3));
			switch (mcc)
			{
				case 202:
					url = "el_gr";
					break;
				case 204:
					url = "nl_nl";
					break;
				case 206:
					url = "fr_be";
					break;
				case 208:
					url = "fr";
					break;
				case 214:
					url = "es";
					break;
				case 216:
					url = "hu_hu";
					break;
				case 222:
					url = "it";
					break;
				case 228:
					url = "de_ch";
					break;
				case 230:
					url = "cs_cz";
					break;
				case 232:
					url = "de_at";
					break;
				case 234:
				case 235:
					url = "uk";
					break;
				case 240:
					url = "sv_se";
					break;
				case 242:
					url = "no_no";
					break;
				case 250:
					url = "ru_ru";
					break;
				case 255:
					url = "uk_ua";
					break;
				case 260:
					url = "pl_pl";
					break;
				case 262:
					url = "de";
					break;
				case 268:
					url = "pt-PT_pt";
					break;
				case 272:
					url = "en_ie";
					break;
				case 286:
					url = "tr_tr";
					break;
				// Several MCCs share one value; the ones listed here give "us", the same as the
				// default.
				case 310:
				case 311:
				case 312:
				case 313:
				case 314:
				case 315:
				case 316:
				case 332:
					url = "us";
					break;
				case 334:
					url = "es_mx";
					break;
				case 368:
					url = "es_cu";
					break;
				case 404:
				case 405:
				case 406:
					url = "in";
					break;
				case 410:
					url = "en_pk";
					break;
				case 415:
					url = "ar_lb";
					break;
				case 420:
					url = "ar_sa";
					break;
				case 424:
				case 430:
				case 431:
					url = "ar_ae";
					break;
				case 425:
					url = "en_il";
					break;
				case 450:
				case 467:
					url = "kr";
					break;
				case 452:
					url = "vi_vn";
					break;
				case 454:
					url = "hk";
					break;
				case 460:
				case 461:
					url = "cn";
					break;
				case 466:
					url = "tw";
					break;
				case 502:
					url = "en_my";
					break;
				case 505:
					url = "au";
					break;
				case 515:
					url = "en_ph";
					break;
				case 525:
					url = "en_sg";
					break;
				case 530:
					url = "nz";
					break;
				case 602:
					url = "ar_eg";
					break;
				case 608:
					url = "fr_sn";
					break;
				case 620:
					url = "en_gh";
					break;
				case 621:
					url = "en_ng";
					break;
				case 636:
					url = "en_et";
					break;
				case 639:
					url = "en_ke";
					break;
				case 640:
					url = "en_tz";
					break;
				case 641:
					url = "en_ug";
					break;
				case 648:
					url = "en_zw";
					break;
				case 649:
					url = "en_na";
					break;
				case 652:
					url = "en_bw";
					break;
				case 655:
					url = "en_za";
					break;
				case 702:
					url = "nl_be";
					break;
				case 722:
					url = "es_ar";
					break;
				case 724:
					url = "pt-BR_br";
					break;
				case 730:
					url = "es_cl";
					break;
				case 732:
					url = "es_co";
					break;
				case 734:
					url = "es_ve";
					break;
				default :
					url = "us";
					break;
			}
		}
		return url;
	}
}
