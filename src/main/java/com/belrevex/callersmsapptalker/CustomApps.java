/*
 * Lets the user choose which installed apps get announced. A background task reads every installed
 * package, marks each one selected if the database has a row for its package name, puts selected
 * apps first and shows them in a checkbox list. Checking or unchecking a row inserts or deletes
 * that database row and rewrites prefAppsCount and prefAppsEnabled from the row count. A search
 * task rebuilds the list filtered by label. Back either returns from a search to the full list, or
 * saves the counts and finishes. When hasRatedToUnlock is false, a selection counter kept in
 * preferences caps new selections and shows a rating dialog instead.
 */
package com.belrevex.callersmsapptalker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.belrevex.utils.AppItem;
import com.belrevex.utils.DatabaseConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomApps extends Activity {
	/**
	 * Latest list built by listApps or searchApp. Each task run assigns a new ArrayList here, and
	 * deselectAll walks whatever list is current.
	 */
	ArrayList<AppItem> appList;
	ListView listView;
    LinearLayout quickSelectPanel;
    ImageButton selectAll,deselectAll,searchRecButton;
    /**
     * Kept as fields so that Back can cancel a load or search that is still running.
     */
    AsyncTask<String, Integer, ArrayList<AppItem>> asyn;
    AsyncTask<String, Integer, ArrayList<AppItem>> searchAsyn;
    AsyncTask<String, Integer, String> processApp;
    EditText search;
    /**
     * True once a search result is shown. Back then reloads the full list instead of leaving the
     * screen.
     */
    boolean searched;
    MyCustomAdapter dataAdapter = null;
    /**
     * Read from prefSelectionCounter with a default of 1 and raised by one per accepted check.
     * While hasRatedToUnlock is false, a check is refused once the counter is above 2. From the
     * default, two checks pass (1→2→3) and the third is refused.
     */
    int selectionCounter;
    /**
     * Reread in onResume, so a flag stored by the rating dialog takes effect when the user comes
     * back from the store page.
     */
    boolean hasRatedToUnlock;
    Resources r;
    
    private InterstitialAd interstitial;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.custom_apps);
	    r=getResources();
	    // Look up the AdView as a resource and load a request.
	    AdView adView1 = (AdView)this.findViewById(R.id.ad);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView1.loadAd(adRequest);
		hasRatedToUnlock=false;
	    // Create the interstitial.
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    // Create ad request.
	    AdRequest adRequest2 = new AdRequest.Builder().build();
	    // Begin loading your interstitial.
	    interstitial.loadAd(adRequest2);
	    searched=false;
			quickSelectPanel=(LinearLayout) findViewById(R.id.commands_panel);
			selectAll=(ImageButton)findViewById(R.id.select_all);
			deselectAll=(ImageButton)findViewById(R.id.deselect_all);
			search=(EditText)findViewById(R.id.search);
			searchRecButton=(ImageButton)findViewById(R.id.search_app);
			searchRecButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// A search only runs for non-blank text. A blank field leaves the current list
					// as it is.
					String searchText=search.getText().toString().trim();
					if(!searchText.equals("")){
						searchApp(searchText);
					}
				}
			});
			search.setOnKeyListener(new OnKeyListener(){
				@Override
				   public boolean onKey(View arg0, int keyCode, KeyEvent event) {
					boolean handled=false;
				    // Enter is reported as handled on both key down and key up, so the field never
				    // receives it. The search runs only on ACTION_DOWN, so one press starts one
				    // search.
				    if (keyCode == KeyEvent.KEYCODE_ENTER) {
				    	handled=true;
				    	try{
				    		String searchText=search.getText().toString().trim();
							if(!searchText.equals("") && event.getAction() == KeyEvent.ACTION_DOWN){
								searchApp(searchText);
							}
				    	}catch(Exception ex){}
				    }
					return handled;
				  }
			});
			selectAll.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The select-all button only shows the unlock dialog and never selects
					// anything.
					displayGetProDialog(r.getString(R.string.only_in_pro));
				}
			});
			deselectAll.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					deselectAll();
				}
			});
			listView = (ListView) findViewById(R.id.listView1);
			// Starts the asynchronous load and returns at once. The counter below is read before
			// the list appears.
			listApps();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			selectionCounter=prefs.getInt("prefSelectionCounter", 1);
			if(prefs.getBoolean("prefKeepScreenOn", true)){
		    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    }
	}
	/**
	 * Shows the interstitial only once it has finished loading. It is called on resume, on Back
	 * and on the rating dialog's "later" button.
	 */
	private void displayInterstitial() {
	    // If the interstitial was loaded, display.
	    if (interstitial != null && interstitial.isLoaded()) {
	      interstitial.show();
	    }
	  }
	@Override
	protected void onResume() {
		super.onResume();
		hasRatedToUnlock=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hasRatedToUnlock", false);
		displayInterstitial();
	}
	/**
	 * Clears every item's selected flag, deletes all database rows, redraws the list and resets
	 * the stored counter to 1. The adapter's copy holds the same AppItem objects, so
	 * notifyDataSetChanged shows the cleared checkboxes. If any step throws, the dialog is still
	 * dismissed.
	 */
	private void deselectAll() {
			if(appList!=null && appList.size()>0){
				ProgressDialog progDialog=ProgressDialog.show(CustomApps.this, getResources().getString(R.string.unchecking_apps), getResources().getString(R.string.just_a_moment), true);
				progDialog.setCancelable(true);
				DatabaseConnector dbConnector= new DatabaseConnector(CustomApps.this);
					try{
					for(int i=0;i<appList.size();i++){
						appList.get(i).setSelected(false);
					}
					dbConnector.open();
					dbConnector.deleteAllApps();
					dataAdapter.notifyDataSetChanged();
					dbConnector.close();
					progDialog.dismiss();
					selectionCounter=1;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("prefSelectionCounter", selectionCounter);		
					editor.commit();	
				}catch(Exception e){
					progDialog.dismiss();
					e.printStackTrace();
				}
			}
			// The buttons are toggled even when there was no list to clear.
			deselectAll.setEnabled(false);
			selectAll.setEnabled(true);
		}
/**
 * The positive button opens a store page for a different package name. The negative button only
 * closes the dialog.
 */
private void displayGetProDialog(String message) {
		AlertDialog.Builder d= new AlertDialog.Builder(this);
		d.setTitle(getResources().getString(R.string.unlock_feature));
		d.setMessage(message);

		d.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.belrevex.callersmsapptalkerpro")));
			}
		});
		d.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		d.show();
		
	}
		/**
		 * Loads every installed package off the UI thread, because icon and label loading runs
		 * once per package. onPostExecute then swaps in a new adapter.
		 */
		private void listApps() {
			asyn=new AsyncTask<String, Integer, ArrayList<AppItem>>(){
				ProgressDialog progDialog;
				DatabaseConnector dbConnector=new DatabaseConnector(CustomApps.this);
				protected void onPreExecute() {
					super.onPreExecute();
					progDialog=ProgressDialog.show(CustomApps.this, getResources().getString(R.string.loading_apps), getResources().getString(R.string.just_a_moment), true);
					progDialog.setCancelable(true);
				}
				@Override
				protected ArrayList<AppItem> doInBackground(String... params) {
					appList = new ArrayList<AppItem>();
					if(appList.size()>0){
						appList.clear();
					}
					try{
						dbConnector.open();	
						Cursor cursor=null;
						PackageManager packageManager = getPackageManager();
						// Flags of 0 request only basic package data. The application info used
						// below is part of that data.
						List<PackageInfo> apps = getPackageManager().getInstalledPackages(0);
						for (int i = 0; i < apps.size(); i++) {
							PackageInfo packInfo = apps.get(i);
							Drawable icon=packageManager.getApplicationIcon(packInfo.applicationInfo);
							String appName=packInfo.applicationInfo.loadLabel(packageManager).toString();
							String packageName=packInfo.applicationInfo.packageName;       
							cursor=dbConnector.getAppToAnnounce(packageName);
							boolean selected=false;
							// An app counts as selected when the database holds at least one row
							// for its package name.
							if(cursor.getCount()>0){
								selected=true;
							}else{
								selected=false;
							}
							AppItem app = new AppItem(packageName, appName, selected,icon);
							if(app.isSelected()){
								// Inserting at index 0 puts selected apps first, in reverse of the
								// package order. If A is selected and then B, the list starts B,
								// A.
								appList.add(0,app);
							}else{
								appList.add(app);
							}
							cursor.close();
						}
						// The last loop pass's cursor is closed again here, which does nothing. If
						// the package list is empty, cursor stays null and the resulting exception
						// is caught below.
						cursor.close();
						dbConnector.close();
					}catch(Exception e){
						e.printStackTrace();
					}
					return appList;
				}
				@Override
				protected void onPostExecute(ArrayList<AppItem> result) {
					super.onPostExecute(result);
					progDialog.dismiss();
					if(result!=null){
						// A fresh adapter is built for each result and copies the list, so later
						// changes to appList do not reach the shown rows.
						dataAdapter = new MyCustomAdapter(CustomApps.this, R.layout.app_item_info, result);
						listView.setAdapter(dataAdapter);
						listView.setOnItemClickListener(new OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
								
							}
						});
						// The quick-select panel shows again after a search with no match hid it;
						// an empty result hides it.
						quickSelectPanel.setVisibility(View.VISIBLE);
						if(result.size()==0){
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_apps), Toast.LENGTH_SHORT).show();
							quickSelectPanel.setVisibility(View.GONE);
						}
					}
				}
			};
			asyn.execute("");
		}
		/**
		 * Filters installed apps by a case-insensitive substring of their label, using the device
		 * locale. A fresh appList is filled, so the shown adapter's list is not changed under it.
		 */
		private void searchApp(final String query) {
			searchAsyn=new AsyncTask<String, Integer, ArrayList<AppItem>>(){
				ProgressDialog progDialog;
				DatabaseConnector dbConnector=new DatabaseConnector(CustomApps.this);
				protected void onPreExecute() {
					super.onPreExecute();
				progDialog=ProgressDialog.show(CustomApps.this, getResources().getString(R.string.searching), getResources().getString(R.string.just_a_moment), true);
				progDialog.setCancelable(true);
				}
				@Override
				protected ArrayList<AppItem> doInBackground(String... params) {
					
					try{
						dbConnector.open();	
						Cursor cursor=null;
						// The list is replaced inside the try. Even if a failure happens before
						// any match is found, the returned list is the new, possibly empty one.
						appList = new ArrayList<AppItem>();
						PackageManager packageManager = getPackageManager();
						List<PackageInfo> apps = getPackageManager().getInstalledPackages(0);
						for (int i = 0; i < apps.size(); i++) {
							PackageInfo packInfo = apps.get(i);
							Drawable icon=packageManager.getApplicationIcon(packInfo.applicationInfo);
							String appName=packInfo.applicationInfo.loadLabel(packageManager).toString();
							String packageName=packInfo.applicationInfo.packageName;       
							cursor=dbConnector.getAppToAnnounce(packageName);
							boolean selected=false;
							if(cursor.getCount()>0){
							selected=true;
							}else{
								selected=false;
							}
							AppItem app = new AppItem(packageName, appName, selected,icon);	
							// Both sides are lowercased with the device locale before the
							// substring test. For example, the query "ALL" matches the label
							// "Caller", because "caller" contains "all".
							if(app.getName().toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))){
								if(app.isSelected()){
									appList.add(0,app);
								}else{
									appList.add(app);
								}
							}
							cursor.close();
						}
						cursor.close();
						dbConnector.close();
					}catch(Exception e){
						e.printStackTrace();
					}
					return appList;
				}
				@Override
				protected void onPostExecute(ArrayList<AppItem> result) {
					super.onPostExecute(result);
					progDialog.dismiss();
					if(result!=null){
						// Set even when nothing matched, so Back still restores the full list
						// after an empty search.
						searched=true;
						dataAdapter = new MyCustomAdapter(CustomApps.this, R.layout.app_item_info, result);
						listView.setAdapter(dataAdapter);
						listView.setOnItemClickListener(new OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
								
							}
						});
						quickSelectPanel.setVisibility(View.VISIBLE);
						if(result.size()==0){
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_apps), Toast.LENGTH_SHORT).show();
							quickSelectPanel.setVisibility(View.GONE);
						}
					}
				}
			
			};
			searchAsyn.execute("");
		}
		/**
		 * On Back, cancels any running load or search. A cancelled AsyncTask does not run
		 * onPostExecute. After a search, Back reloads the full list and consumes the key.
		 * Otherwise it stores the row count and enabled flag, sets RESULT_OK, shows the
		 * interstitial and finishes.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if(keyCode==KeyEvent.KEYCODE_BACK) {
				try{
					if(asyn!=null && asyn.getStatus()==Status.RUNNING){
						asyn.cancel(true);
					}
					if(searchAsyn!=null && searchAsyn.getStatus()==Status.RUNNING){
						searchAsyn.cancel(true);
					}
				// Returning true here consumes the key, so the activity stays open and only the
				// list is reset.
				if(searched){
				listApps();
				search.setText("");
				searched=false;
				return true;
				}
					int appsCount; 
					boolean appsEnabled;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = prefs.edit();
					DatabaseConnector dbConnector=new DatabaseConnector(this);
					dbConnector.open();
					Cursor apps=dbConnector.getAllAppsToAnnounce();
					appsCount=apps.getCount();
					apps.close();
					editor.putInt("prefAppsCount", appsCount);
					// Announcing is enabled whenever at least one app row exists. Zero rows stores
					// false.
					if(appsCount >0){
						appsEnabled=true;
					}else{
						appsEnabled=false;
					}
					editor.putBoolean("prefAppsEnabled",appsEnabled);		
					editor.commit();
					dbConnector.close();
				}catch(Exception e){
					e.printStackTrace();
				}
				// RESULT_OK is set even when counting failed and the preferences were not updated.
				setResult(RESULT_OK);
				displayInterstitial();
				finish();
		    }
			return super.onKeyDown(keyCode, event);
		}
		/**
		 * Keeps its own copy of the list passed in. getView reads rows from that copy.
		 */
		private class MyCustomAdapter extends ArrayAdapter<AppItem> {
			private ArrayList<AppItem> appItems=new ArrayList<AppItem>();

			public MyCustomAdapter(Context context, int textViewResourceId,
					ArrayList<AppItem> appItems) {
				super(context, textViewResourceId, appItems);
				// Copies references only. Calling setSelected on an item in appList is therefore
				// visible in these rows.
				this.appItems.addAll(appItems);
				
			}

			private class ViewHolder {
				TextView code;
				CheckBox name;
				ImageView icon;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				
				// A row view is inflated and given its click listener once, then recycled. The
				// listener reads its AppItem from the checkbox tag, which is reset on every bind,
				// so a recycled row acts on the item it currently shows.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.app_item_info, null);

					holder = new ViewHolder();
					holder.code = (TextView) convertView.findViewById(R.id.code);
					holder.name = (CheckBox) convertView.findViewById(R.id.checkBox1);
					holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
					convertView.setTag(holder);

					holder.name.setOnClickListener( new OnClickListener() {  
						public void onClick(View v) {  
							selectAll.setEnabled(true);
					        deselectAll.setEnabled(true);
							CheckBox cb = (CheckBox) v ;  
							AppItem appItem = (AppItem) cb.getTag(); 
							
							// Only checking goes through the cap. Unchecking always proceeds to
							// the database step.
							if(cb.isChecked()){
							// The free version allows only a few selections until the user has rated the app
							if(selectionCounter>2 && !hasRatedToUnlock){
								// A refused check is undone and the counter is stored. The method
								// returns before any database change, so the item stays
								// unselected.
								cb.setChecked(false);
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt("prefSelectionCounter", selectionCounter);		
								editor.commit();
							rateToUnlockAllApps();
							return;
							}else{
								selectionCounter++;
								PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("prefSelectionCounter", selectionCounter).commit();
							}
							}
							appItem.setSelected(cb.isChecked());
							boolean selected=appItem.isSelected();
							String packageName=appItem.getPackageName();
							String appName=appItem.getName();
								try{
									DatabaseConnector dbConnector= new DatabaseConnector(CustomApps.this);
									dbConnector.open();
									Cursor cursor=dbConnector.getAppToAnnounce(packageName);
									// Inserts only when no row exists yet, which avoids
									// duplicates. Deletes only when a row exists, and only then
									// lowers the counter, so the counter falls only for real
									// removals.
									if(selected){
										if(cursor.getCount()<=0){
											dbConnector.insertAppToAnnounce(appName, packageName);
									        	
										}
									}
									else{
										if(cursor.getCount()>0){
											dbConnector.deleteAppAnnounce(packageName);
											selectionCounter--;
											SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
											SharedPreferences.Editor editor = prefs.edit();
											editor.putInt("prefSelectionCounter", selectionCounter);		
											editor.commit();
										}
									}
									// Recounts all rows through a second connection while the
									// first is still open. prefAppsCount and prefAppsEnabled then
									// match the database after every click.
									int appsCount; 
									boolean appsEnabled;
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
									SharedPreferences.Editor editor = prefs.edit();
									DatabaseConnector dbConn=new DatabaseConnector(CustomApps.this);
									dbConn.open();
									Cursor apps=dbConn.getAllAppsToAnnounce();
									appsCount=apps.getCount();
									apps.close();
									editor.putInt("prefAppsCount", appsCount);
									if(appsCount >0){
										appsEnabled=true;
									}else{
										appsEnabled=false;
									}
									editor.putBoolean("prefAppsEnabled",appsEnabled);		
									editor.commit();
									dbConn.close();
									cursor.close();
									dbConnector.close();
								}catch(Exception e){
									e.printStackTrace();
								}
								
							}
					});  

				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Guards against an empty copy. Position is assumed to be in range of appItems.
				if(appItems.size()>0){
				AppItem appItem = appItems.get(position);
				holder.code.setText(" (" +  appItem.getPackageName() + ")");
				holder.name.setText(appItem.getName());
				holder.name.setChecked(appItem.isSelected());
				holder.name.setTag(appItem);
				holder.icon.setImageDrawable(appItem.getIcon());
				}
				return convertView;
		}

	}
		/**
		 * Posts the dialog to the UI thread. The "yes" button needs an active connection. It opens
		 * this app's store page and stores hasRatedToUnlock as true, which the field picks up in
		 * onResume. The "later" button only tries to show the interstitial.
		 */
		public void rateToUnlockAllApps(){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
		    		AlertDialog.Builder d= new AlertDialog.Builder(CustomApps.this);
		    		d.setTitle("Unlock");
		    		String message=r.getString(R.string.rate_five_stars);
		    		d.setMessage(message);
		    		d.setPositiveButton(r.getString(R.string.yes_why), new DialogInterface.OnClickListener() {
		    			@SuppressLint("NewApi")
						public void onClick(DialogInterface dialog, int which) {
		    				if(isConnectedToNet()){
		    				startActivity((new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=com.belrevex.callersmsapptalker"))));
		    				// The flag is stored as soon as the store page opens, whatever the
		    				// user does there.
		    				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("hasRatedToUnlock",true).commit();
		    			}else{
		    	    		Toast.makeText(getApplicationContext(), "Please connect to the internet", Toast.LENGTH_LONG).show();
		    	    	}
		    			}
		    		});
		    		d.setNegativeButton(r.getString(R.string.no_later), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				displayInterstitial();
		    			}
		    		});
		    		d.show();
				}
			});
			}
	    /**
	     * Returns true only when an active network exists and reports itself as connected. With no
	     * active network, the result is false.
	     */
	    private boolean isConnectedToNet() {
	    	boolean connected = false;
	    	ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	    	if (activeNetwork != null && activeNetwork.isConnected()) {
	                connected = true;
	    	} 
	    	return connected;
	    	}
	    }
