/*
 * Holds static ad-display logic and the refresh of ad settings from a remote Parse table.
 * Activities pass their counters, thresholds and a code from 101 to 104 to adsDisplayFlag, which
 * shows the interstitial held by DataRBTActivity when it is due and calls setCounter to reset that
 * screen's counter. setQueryFireTime decides whether a new fetch is due, and setAdsFlagsUsingParse
 * copies each fetched row into Settings by its act_Id.
 */
package com.dorsalia.datarbt;

import android.content.Context;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class MyResources {

	static Settings settings;
	public static boolean activity = true;

	public static void adsDisplayFlag(boolean flag, int counter, int parse_counter, int app_init, int parse_init, boolean only_first_time, Context context, int act){

		settings = Settings.getSettings(context);

		// Worked case for act 104: the else branch fires once counter reaches parse_counter, shows
		// the ad and calls setCounter(103), which sets the counter to -1 and only_once to true.
		// When the counter later equals exactly 1000 this branch shows again, and setCounter(104)
		// resets it with only_once false. At exactly 1000 with only_once false nothing shows,
		// because the else branch is never tried.
		if(flag && counter == 1000 && app_init >= parse_init){
			if(only_first_time){
				if(DataRBTActivity.interstitialAd !=null && DataRBTActivity.interstitialAd.isLoaded()){
					DataRBTActivity.interstitialAd.show();
					MyResources.setCounter(act);
				}
			}	
		}else if(flag && counter >= parse_counter && app_init >= parse_init){
			if(DataRBTActivity.interstitialAd !=null && DataRBTActivity.interstitialAd.isLoaded()){
				DataRBTActivity.interstitialAd.show();		
				MyResources.setCounter(act-1);
			}
		}
	}	

	public static void setCounter(int act) {
		switch(act) {
		case 101: settings.set_DataRBTActivity_interstitial_counter_app(-1);
		settings.set_DataRBTActivity_interstitial_app_only_once(true);
		break;
		case 102: settings.set_DataRBTActivity_interstitial_counter_app(-1);
		settings.set_DataRBTActivity_interstitial_app_only_once(false);
		break;
		case 103: settings.set_AuthorDialogActivity_interstitial_counter_app(-1);
		settings.set_AuthorDialogActivity_interstitial_app_only_once(true);
		break;
		case 104: settings.set_AuthorDialogActivity_interstitial_counter_app(-1);
		settings.set_AuthorDialogActivity_interstitial_app_only_once(false);
		break;
		}
	}

	public static void setQueryFireTime(Context context){

		settings = Settings.getSettings(context);
		long query_fire_time = settings.get_Query_Fire_Time();
		long system_current_time = System.currentTimeMillis();
		// Hours become milliseconds, so a query time of 6 gives 21,600,000 ms. The difference is
		// made absolute so that a clock set backwards still counts as elapsed time.
		long parseHr = settings.get_Query_Time()*3600000;
		long diff = (system_current_time - query_fire_time);
		if(diff < 0){diff = diff * -1;}

		// With the remote query flag off every call fetches again; with it on, a fetch runs only
		// once the interval has passed.
		if(settings.get_Query_flag()){
			if(diff >= parseHr){
				setAdsFlagsUsingParse(context);
			}
		}else{
			setAdsFlagsUsingParse(context);
		}

	}

	public static void setAdsFlagsUsingParse(final Context context){

		settings = Settings.getSettings(context);

		ParseQuery<ParseObject> query = ParseQuery.getQuery("DataRbt");
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> ListObject, ParseException e) {
				if (e == null) {
					for (int i = 0; i<ListObject.size(); i++){

						int adsId = ListObject.get(i).getInt("act_Id");
						boolean adsflag = ListObject.get(i).getBoolean("act_Flag");
						int adscounter = ListObject.get(i).getInt("act_Counter");
						int adsInit = ListObject.get(i).getInt("act_Init");

						if(adsId == 102){
							settings.set_DataRBTActivity_interstitial(adsflag);
							settings.set_DataRBTActivity_interstitial_counter_parse(adscounter);
							settings.set_DataRBTActivity_init_interstitial_parse(adsInit);
						}else if(adsId == 101){
							settings.set_DataRBTActivity_banner(adsflag);	
							settings.set_DataRBTActivity_init_banner_parse(adsInit);
						}else if(adsId == 104){
							settings.set_AuthorDialogActivity_interstitial(adsflag);
							settings.set_AuthorDialogActivity_interstitial_counter_parse(adscounter);
							settings.set_AuthorDialogActivity_init_interstitial_parse(adsInit);
						}else if(adsId == 103){
							settings.set_AuthorDialogActivity_banner(adsflag);	
							settings.set_AuthorDialogActivity_init_banner_parse(adsInit);
						}else if(adsId == 1001){
							settings.set_Query_flag(adsflag);
							settings.set_Query_Time(adscounter);
						}
					}
				}
			}
		});
		// Stamped as soon as the background query starts rather than when it finishes, so a fetch
		// that fails still waits a full interval before the next one.
		settings.set_Query_Fire_Time(System.currentTimeMillis());
	}

}
