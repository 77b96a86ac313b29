/*
 * Shows every author from the local database as a checkable list and writes each tick straight
 * back to the authors table, while also counting screen launches that decide when interstitial and
 * banner ads appear. onCreate bumps the counters and installs an empty adapter. onResume opens the
 * database and swaps in a cursor over all authors, and onPause and onStop cancel any running task
 * and close the cursor and database, so the list is live only between resume and pause. The
 * options menu runs SetSelectTask to tick or clear every row in the background behind a spinner,
 * then requeries the shared cursor.
 */
package com.dorsalia.datarbt;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

public class AuthorDialogActivity extends ListActivity {

	/**
	 * Created with the activity but not opened here; onResume opens it, onPause and onStop close
	 * it, and every setCheckBox call from the list or the task goes through it.
	 */
	NewsDataAdapter mDbHelper = new NewsDataAdapter(this);
	DbAdapter mListAdapter;
	/**
	 * Null until onResume; the adapter, the click handlers and SetSelectTask all read this one
	 * cursor, which is closed whenever the activity pauses or stops.
	 */
	Cursor cursor = null;
	ProgressDialog pbarDialog = null;
	SetSelectTask task = null;

	AdView adView;
	Settings setting;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.author);
		((MyTracker) getApplication()).getTracker(MyTracker.TrackerName.APP_TRACKER);

		setting = Settings.getSettings(this);

		// The launch counter stops growing once it passes 100000, so it tops out at 100001;
		// adsDisplayFlag compares it with the remote count, and setCounter resets it to -1 after
		// an ad is shown.
		if(setting.get_AuthorDialogActivity_interstitial_counter_app() <= 100000){
			setting.set_AuthorDialogActivity_interstitial_counter_app(setting.get_AuthorDialogActivity_interstitial_counter_app() + 1);
		}

		// These two launch counts cap at 1001 and are compared against the remotely set init
		// thresholds, holding ads back until the screen has been opened often enough.
		if(setting.get_AuthorDialogActivity_init_interstitial_app() <= 1000){
			setting.set_AuthorDialogActivity_init_interstitial_app(setting.get_AuthorDialogActivity_init_interstitial_app() + 1);}
		
		if(setting.get_AuthorDialogActivity_init_banner_app() <= 1000){
			setting.set_AuthorDialogActivity_init_banner_app(setting.get_AuthorDialogActivity_init_banner_app() + 1);}

		// 104 identifies this screen's interstitial to adsDisplayFlag, and the counter passed is
		// the value after this launch's increment.
		MyResources.adsDisplayFlag(setting.get_AuthorDialogActivity_interstitial(), 
				setting.get_AuthorDialogActivity_interstitial_counter_app(), 
				setting.get_AuthorDialogActivity_interstitial_counter_parse(),
				setting.get_AuthorDialogActivity_init_interstitial_app(), 
				setting.get_AuthorDialogActivity_init_interstitial_parse(), 
				setting.get_AuthorDialogActivity_interstitial_app_only_once(), AuthorDialogActivity.this, 104);

		if(setting.get_AuthorDialogActivity_banner()){
			// Compared after the increment: with a remote threshold of 3, the banner loads from
			// the launch that brings the count to 3 onward.
			if(setting.get_AuthorDialogActivity_init_banner_app() >= setting.get_AuthorDialogActivity_init_banner_parse()){
				adView = (AdView) this.findViewById(R.id.adauthor);
				adView.loadAd(new AdRequest.Builder().build());
			}
		}

		// cursor is still null here, so the list stays empty until onResume supplies real rows.
		mListAdapter = new DbAdapter(this, cursor);
		setListAdapter(mListAdapter);

		
	}

	protected void onResume() {
		super.onResume();

		if(adView != null){
			adView.resume();
		}

		// The database must be open before fetchAllAuthors, and it is reopened on every resume
		// because onPause closes it.
		mDbHelper.open();

		cursor = mDbHelper.fetchAllAuthors();

		// A fresh adapter is built because the previous cursor was closed in onPause.
		mListAdapter = new DbAdapter(this, cursor);
		setListAdapter(mListAdapter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// Item ids 1 and 2 are the cases matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, "Select All");
		menu.add(Menu.NONE, 2, Menu.NONE, "Deselect All");
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 1:
			// The non-cancelable spinner blocks the screen until onPostExecute or onPause cancels
			// it; the argument 1 tells the task to tick every row.
			pbarDialog = new ProgressDialog(this);
			pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pbarDialog.setMessage("Processing...");
			pbarDialog.setCancelable(false);
			pbarDialog.show();
			task = new SetSelectTask();
			task.execute(1);
			return true;
		case 2:
			// Same flow with the argument 0, which clears every row.
			pbarDialog = new ProgressDialog(this);
			pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pbarDialog.setMessage("Processing...");
			pbarDialog.setCancelable(false);
			pbarDialog.show();
			task = new SetSelectTask();
			task.execute(0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		if(adView != null){
			adView.pause();
		}
		super.onPause();
		// The task is cancelled before the database closes so that its loop, which checks
		// isCancelled, stops writing. A cancelled AsyncTask skips onPostExecute, so the dialog is
		// cancelled here instead.
		if(pbarDialog != null) pbarDialog.cancel();
		if(task != null) task.cancel(true);
		if(cursor != null) cursor.close();
		if(mDbHelper != null) mDbHelper.close();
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

		// MyResources.activity starts true, so the first start checks whether the remote ad
		// settings are due for a refresh; clearing it skips that check on later starts until
		// something sets it true again.
		if(MyResources.activity){
			MyResources.setQueryFireTime(AuthorDialogActivity.this);
			MyResources.activity=false;
		}

		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
		
		// Repeats the teardown from onPause so the task, dialog, cursor and database are released
		// on stop as well.
		if(pbarDialog != null) pbarDialog.cancel();
		if(task != null) task.cancel(true);
		if(cursor != null) cursor.close();
		if(mDbHelper != null) mDbHelper.close();
	}

	/**
	 * Binds one authorlist row per author: the text comes from the author column, the check state
	 * from the checkbox column, and clicks are written back through mDbHelper.
	 */
	private class DbAdapter extends ResourceCursorAdapter {

		public DbAdapter(Context context, Cursor cur) {
			super(context, R.layout.authorlist, cur);
		}

		@Override
		public View newView(Context context, final Cursor cur, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = li.inflate(R.layout.authorlist, parent, false);
			CheckBox cbListCheck = (CheckBox)rowView.findViewById(R.id.list_checkbox);
			cbListCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cBox = (CheckBox)v;
					if(cBox.isChecked()) {
						mDbHelper.setCheckBox(cur.getInt(cur.getColumnIndex(NewsDataAdapter.KEY_ROWID)), true);
					} else if(!cBox.isChecked()) {
						mDbHelper.setCheckBox(cur.getInt(cur.getColumnIndex(NewsDataAdapter.KEY_ROWID)), false);
					}
				}
			});
			return rowView;
		}

		@Override
		public void bindView(View view, Context context, final Cursor cur) {
			// The row view's id carries the row _id, so the click handler finds which author to
			// update from the checkbox's parent. This needs the checkbox to be a direct child of
			// the row's root view.
			view.setId(cur.getInt(cur.getColumnIndex(NewsDataAdapter.KEY_ROWID)));
			TextView tvListText = (TextView)view.findViewById(R.id.list_text);
			CheckBox cbListCheck = (CheckBox)view.findViewById(R.id.list_checkbox);
			tvListText.setText(cur.getString(cur.getColumnIndex(NewsDataAdapter.KEY_AUTHOR)));
			// checkbox is stored as the text "1" or "0"; SQLite converts it for getInt, so "1"
			// reads as ticked.
			cbListCheck.setChecked(cur.getInt(cur.getColumnIndex(NewsDataAdapter.KEY_CHECKBOX)) != 0);
			cbListCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cBox = (CheckBox)v;
					if(cBox.isChecked()) {
						mDbHelper.setCheckBox(((View)cBox.getParent()).getId(), true);
					} else if(!cBox.isChecked()) {
						mDbHelper.setCheckBox(((View)cBox.getParent()).getId(), false);
					}
					// Requery reloads the rows so the bound views show the written state; it is
					// skipped once the activity has closed the cursor.
					if(cur != null && !cur.isClosed())
						cur.requery();
				}
			});
		}
	}

	/**
	 * Takes one Integer: 1 ticks every author row and any other value clears them.
	 */
	private class SetSelectTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... set) {
			if(set[0] == 1) {
				// Rows are addressed by _id 1 through the row count. Every row is covered only
				// when ids run contiguously from 1.
				// The cancel check comes before the row count, because onPause and onStop close
				// the database right after cancelling. Cancelling stops the loop between updates;
				// rows already written keep their new value.
				for(int i = 1; !isCancelled() && i <= mDbHelper.getAuthorRows(); i++) {
					mDbHelper.setCheckBox(i, true);
				}
			} else {
				for(int i = 1; !isCancelled() && i <= mDbHelper.getAuthorRows(); i++) {
					mDbHelper.setCheckBox(i, false);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread only when the task was not cancelled; it dismisses the spinner
			// and refreshes the list from the updated table.
			if(pbarDialog != null) {
				pbarDialog.cancel();
				pbarDialog = null;
			}
			if(cursor != null && !cursor.isClosed()) cursor.requery();
		}
	}

}
