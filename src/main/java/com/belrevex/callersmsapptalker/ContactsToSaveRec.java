/*
 * Shows and edits the list of contacts stored through DatabaseConnector with the "save" kind, and
 * also loads a banner ad and an interstitial. onCreate binds lvAdapter to the shared items list
 * and starts listContactsToSave, which fills that list on a background thread. The add button
 * opens the system contact picker; onActivityResult stores the chosen name and number in
 * contactName and contactNumber, and processContact then writes them to the database. Tapping a
 * row calls deleteContact, while a search replaces items with the matching rows and sets
 * backToMain. When backToMain is set, leaving through finishUp relaunches this activity so the
 * full list is read again.
 */
package com.belrevex.callersmsapptalker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.belrevex.utils.CustomAdapter;
import com.belrevex.utils.DatabaseConnector;
import com.belrevex.utils.Item;

import java.util.ArrayList;
import java.util.Locale;

public class ContactsToSaveRec extends ListActivity implements OnClickListener {
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult to recognise
	 * the contact picker's result.
	 */
	private static final int PICK_CONTACT = 225;
	/**
	 * Static, so it can be reached without an instance; finishUp sets it to null so the static
	 * field no longer holds this activity's view.
	 */
	public static Button add ;
	Button clearAll;
	
	ListView lst;
	/**
	 * Backing list of lvAdapter; every change to it here is followed by notifyDataSetChanged so
	 * the ListView redraws.
	 */
	ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * Numbers of the rows matched by searchContact, filled in the same order as the matched names
	 * so one index names one contact in both lists.
	 */
	ArrayList<String> searchResultsForNumbers = new ArrayList<String>();
	
	LinearLayout searchLayout;
	EditText enterRec;
	ImageButton searchRecButton;
	CustomAdapter lvAdapter;
	
	/**
	 * Set once a search has replaced the list with matches; finishUp then restarts this activity
	 * instead of only closing it, so the unfiltered list is loaded again.
	 */
	boolean backToMain = false;
	/**
	 * Written by onActivityResult or its number-choice dialog and read later by processContact's
	 * task, so it must be set before processContact runs.
	 */
	String contactNumber = "";
	String contactName = "";
	Resources r;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		r = getResources();
		setContentView(R.layout.contacts_to_save_rec);
		
		  AdView adView1 = (AdView)this.findViewById(R.id.ad);
	        AdRequest adRequest = new AdRequest.Builder()
	        .build();
	        adView1.loadAd(adRequest);
        

	        
	        // Loaded now so it may be ready when Back is pressed; displayInterstitial shows it
	        // only if loading has finished.
	        interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			AdRequest adRequest2 = new AdRequest.Builder()
		    .build();
			interstitial.loadAd(adRequest2);
		
		
		// The action bar API exists only from Honeycomb on; older devices keep the default title
		// and have no up arrow.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(r.getString(R.string.contacts_record));
		}
		
		// The adapter gets the same list object as items, so clearing or adding to items followed
		// by notifyDataSetChanged changes what is shown.
		lvAdapter = new CustomAdapter(ContactsToSaveRec.this, items, "");
        lst = getListView(); lst.setAdapter(lvAdapter);
		// The load finishes in onPostExecute, which runs on the main thread after onCreate
		// returns, so clearAll is assigned below before it is used there.
		listContactsToSave();
		
		searchLayout = (LinearLayout) findViewById(R.id.search_layout);
		enterRec = (EditText) findViewById(R.id.search_rec_edit);
		searchRecButton = (ImageButton) findViewById(R.id.search_rec_button);
		add = (Button) findViewById(R.id.add);
		clearAll = (Button) findViewById(R.id.clear_all);
		
		searchRecButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// An empty query only shows a toast; no search task is started.
				if(!enterRec.getText().toString().equals("")){
					searchContact();
				}else{
					Toast.makeText(getApplicationContext(), r.getString(R.string.enter_something), Toast.LENGTH_SHORT).show();
				}
				
			}
			
		});
		
		enterRec.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				try{
					switch(keyCode)
				    {
				        case KeyEvent.KEYCODE_ENTER:
				        	// Enter delivers both a down and an up event; only the down event
				        	// searches, so one press runs one search. Returning false lets the
				        	// EditText still handle the key.
				        	if(event.getAction() != KeyEvent.ACTION_DOWN) break;
				        	if(!enterRec.getText().toString().equals("")){
				    			searchContact();
				    		}else{
				    			Toast.makeText(getApplicationContext(), r.getString(R.string.enter_something), Toast.LENGTH_SHORT).show();
				    		}
				    }
				}catch(Exception ex){}
			    return false;
			}
		});
		
		add.setOnClickListener(this);
		clearAll.setOnClickListener(this);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, so the screen stays on until the user turns the preference off.
		boolean keepScreenLit= prefs.getBoolean("prefKeepScreenOn", true);
		if (keepScreenLit) this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	}
	//END OF ONCREATE
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    super.onOptionsItemSelected(item);
	    switch(item.getItemId()){
	    // The action-bar up arrow leaves the screen the same way as Back, but without showing the
	    // interstitial.
	    case android.R.id.home:
	    	finishUp();
	        return true;
	    default:
	        return false;
	    }
	}
	
	/**
	 * Reads the saved contacts off the main thread and rebuilds items with them, or with a single
	 * placeholder row when there are none.
	 */
	private void listContactsToSave(){
		
		//This task does the following: list rec contacts
		AsyncTask<String, Integer, Cursor> asyn = new AsyncTask<String, Integer, Cursor>(){
			
			DatabaseConnector dbConnector = new DatabaseConnector(ContactsToSaveRec.this);
			
			  protected void onPreExecute() {
			         super.onPreExecute();
			  }
			
			@Override
			protected Cursor doInBackground(String... params) {
				dbConnector.open();
				Cursor cursor = null;
				// If the query throws, the cursor stays null and onPostExecute leaves the list
				// unchanged.
				try{
					cursor = dbConnector.getContactsToSave();
				}catch(Exception ex){}
				
				return cursor;
			}
			
	        protected void onPostExecute(Cursor result) {
	               super.onPostExecute(result);
	               if(result != null){
	            	   // With no saved rows, a single default-mode row is shown. Its click
	            	   // listener deletes only when the first row's name lacks the default-mode
	            	   // text, so the placeholder itself can never be deleted.
	            	   if(result.getCount() == 0){
	            		   
	 	            	   items.clear();
	 	            	   items.add(new Item(ContactsToSaveRec.this, r.getString(R.string.default_mode), r.getString(R.string.all_contacts_except_ignored)));
	 	            	   lvAdapter.notifyDataSetChanged();
	 	            	   lst.setOnItemClickListener(new OnItemClickListener() {
	 	            			@Override
	 	            			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
	 	               				if(!items.get(0).getItemName().contains((r.getString(R.string.default_mode)))){
	 	               					deleteContact(items.get(position).getItemNo(), position);
	 	               				}
	 	            			}
	 	            	   });
	 	            	   
	            	   result.close();
	            	   dbConnector.close();
	 	               }else{
	            	   
	 	            	   // clearAll starts in whatever state the layout gives it and is enabled
	 	            	   // once real rows exist.
	 	            	   if(!clearAll.isEnabled()){
		 	            	   clearAll.setEnabled(true);
		 	               }
	 	               
		            	   items.clear();
		            	   while(result.moveToNext()){
		            		   // Column 1 becomes the row name and column 2 the number returned by
		            		   // getItemNo, which deleteContact and the search both use.
		            		   items.add(new Item(ContactsToSaveRec.this, result.getString(1), result.getString(2)));
		            	   }
		            	   lvAdapter.notifyDataSetChanged();
		            	   lst.setOnItemClickListener(new OnItemClickListener() {
		            			@Override
		            			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		               				// position indexes items directly, which matches the adapter
		               				// because both share the same list.
		               				deleteContact(items.get(position).getItemNo(), position);
		            			}
		            	   });
		            	   
		            	   result.close();
		            	   dbConnector.close();
	               }
	            }
	            
	         }
	};
	//execute it  
	    asyn.execute("");
	}
	
	/**
	 * Filters the rows already in items, without querying the database, and replaces the list with
	 * the matches.
	 */
	private void searchContact(){
		ProgressDialog progDialog = ProgressDialog.show(ContactsToSaveRec.this, r.getString(R.string.searching_contact), r.getString(R.string.please_wait), true);															   
		progDialog.setCancelable(true);

		AsyncTask<String, Integer, ArrayList<String>> asyn = new AsyncTask<String, Integer, ArrayList<String>>(){
			
			// Read when the task is created, on the main thread, so the background work never
			// touches the EditText.
			String searchFor = enterRec.getText().toString();
			
			@Override
			protected ArrayList<String> doInBackground(String... params) {
				ArrayList<String> searchResults = new ArrayList<String>();
				// Cleared and refilled on the background thread; onPostExecute reads it
				// afterwards, when the two lists are complete and aligned.
				searchResultsForNumbers.clear();
				
				try{
					for(int i=0; i<items.size(); i++){
			    		// Case-insensitive substring match on name or number: the query "ann"
			    		// matches the name "Joanna", and "55" matches the number "555-1234".
			    		if(items.get(i).getItemName().toLowerCase(Locale.getDefault()).contains(searchFor.toLowerCase(Locale.getDefault())) 
			    				|| items.get(i).getItemNo().toLowerCase(Locale.getDefault()).contains(searchFor.toLowerCase(Locale.getDefault()))){
			    			searchResults.add(items.get(i).getItemName());
			    			searchResultsForNumbers.add(items.get(i).getItemNo());
			    		}
			    	}
				}catch(Exception ex){}
				
				return searchResults;
			}
			
			protected void onPostExecute(ArrayList<String> result) {
	            super.onPostExecute(result);
	            
	            // With no match, a single row with an empty number is shown; deleteContact ignores
	            // it because its number is empty.
	            if(result.size() == 0){
	            	    items.clear();
	            		items.add(new Item(ContactsToSaveRec.this, r.getString(R.string.no_result), ""));
	                	lvAdapter.notifyDataSetChanged();
	                	progDialog.dismiss();
	                	backToMain = true;
	            }else{
	            		items.clear();
	            		for(int i=0; i<result.size(); i++){
	            			// result and searchResultsForNumbers are filled in the same loop, so
	            			// index i names the same item in both.
	            			items.add(new Item(ContactsToSaveRec.this, result.get(i), searchResultsForNumbers.get(i)));
	            		}
	            		lvAdapter.notifyDataSetChanged();
	            		progDialog.dismiss();
	            		backToMain = true;
	            }
	         // The search bar is hidden after any search; finishUp's restart is what brings the
	         // full list and the bar back.
	         searchLayout.setVisibility(LinearLayout.GONE);
			}
			
		};
	//execute it  
	    asyn.execute("");
	}
	
	private InterstitialAd interstitial;
	/**
	 * show is called only once loading has finished; otherwise Back closes the screen without an
	 * ad.
	 */
	private void displayInterstitial() {
	  if (interstitial != null && interstitial.isLoaded()) {
		  interstitial.show();
	  }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
	}
	
	@Override
    public void onPause() {
           super.onPause();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	   // Back shows the interstitial if it is ready and then leaves through finishUp;
	   // super.onKeyDown still receives the key.
	   if (keyCode == KeyEvent.KEYCODE_BACK) {
		   displayInterstitial();
		   finishUp();
	   }
	    return super.onKeyDown(keyCode, event);
	}
	
	private void finishUp(){
		add = null;
		// Restarting this class reloads the saved list from the database, undoing a search filter.
		if(backToMain){
			Intent in = new Intent(ContactsToSaveRec.this, ContactsToSaveRec.class);
			startActivity(in);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			finish();
		}else{
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.add){
			// The picker returns a contact Uri, handled in onActivityResult under PICK_CONTACT.
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	        startActivityForResult(intent, PICK_CONTACT);
		}else if(v.getId() == R.id.clear_all){
			AlertDialog.Builder d = new AlertDialog.Builder(ContactsToSaveRec.this);
			d.setTitle(r.getString(R.string.remove_contacts_record));
			d.setMessage(r.getString(R.string.wanna_remove_contacts_record));
			d.setPositiveButton(r.getString(R.string.yes), new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
		        	 // Removes the saved contacts and then restarts this activity, so the list is
		        	 // read again from the database.
		        	 new DatabaseConnector(getApplicationContext()).deleteContactSave();
		        	 
		        	 Toast.makeText(getApplicationContext(), r.getString(R.string.contacts_removed), Toast.LENGTH_LONG).show();
		        	 Intent in = new Intent(ContactsToSaveRec.this, ContactsToSaveRec.class);
	               	 startActivity(in);
	               	 overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	               	 finish();
		         }  });
			d.setNegativeButton(r.getString(R.string.no), new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
		    		//do nothing
		         }  });
			d.show();
		}
	}		
	
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// A cancelled picker returns a result other than RESULT_OK and changes nothing.
		if (resultCode == RESULT_OK) {
			switch (reqCode) {
				case (PICK_CONTACT) :
	        	     Uri result = data.getData();
	                    // get the contact id from the Uri
	        	     String id = result.getLastPathSegment();
	        	     // Reads every phone row belonging to the picked contact; the number of rows
	        	     // decides which branch below runs.
	        	     Cursor c = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?", new String[]{id}, null);
	                 final int phoneIdx = c.getColumnIndex(Phone.NUMBER);
	                 final int nameIdx = c.getColumnIndex(Phone.DISPLAY_NAME);
	                 final int phoneType = c.getColumnIndex(Phone.TYPE);
	                 
	                 // With several numbers, the user chooses one from a dialog; contactName is
	                 // overwritten for each row and keeps the last row's value.
	                 if(c.getCount() > 1){
	                	 final CharSequence[] numbers = new CharSequence[c.getCount()];
		                 int i = 0;
		                 if (c.moveToFirst()) {
		                     while (c.isAfterLast() == false) {
		                    	 String type = (String) Phone.getTypeLabel(this.getResources(),
		                    			 c.getInt(phoneType), "");
		                         // each entry is "<type label>: <number>"
		                         String number = type + ": " + c.getString(phoneIdx);
		                         contactName = c.getString(nameIdx);
		                         
		                         numbers[i++] = number;
		                         c.moveToNext();
		                     }
		                     //When there are multiple numbers get the user to choose one.
		                     AlertDialog.Builder builder = new AlertDialog.Builder(this);
		                     builder.setItems(numbers, new DialogInterface.OnClickListener() {
		                         public void onClick(DialogInterface dialog, int item) {
		                             // the selected item
		                        	 String number = (String)numbers[item];
		                        	 // The label is removed by skipping ": ", so "Mobile: 555
		                        	 // 1234" has its colon at index 6 and substring(8) gives "555
		                        	 // 1234".
		                        	 int index = number.indexOf(":");  
		                        	 contactNumber = number.substring(index+2);
		                        	 processContact();
		                         }
		                     });
		                     AlertDialog alert = builder.create();
		                     alert.setOwnerActivity(this);
		                     alert.show();
		                 }
	                 }else if(c.getCount() == 1){
	                	 // A single number is used directly, with no dialog.
	                	 c.moveToFirst(); 
                		 contactNumber = c.getString(phoneIdx);
                		 contactName = c.getString(nameIdx);
                		 processContact();
	                 }else if(c.getCount() == 0){
	                	 //no numbers associated with this contact
	                	 Toast.makeText(getApplicationContext(), r.getString(R.string.number_not_associated), Toast.LENGTH_LONG).show();
	                 }
	                 // The dialog keeps its own numbers array, so closing the cursor here does not
	                 // affect the choice made later.
	                 c.close();
	                 
				break;
			}//end of switch
		}//end of if block
	}//end of ON ACTIVITY RESULT
	
	/**
	 * Saves the chosen contact in the background, in one of three ways, and then adds it to the
	 * shown list unless it was already saved.
	 */
	private void processContact(){
		AsyncTask<String, Integer, String> asyn = new AsyncTask<String, Integer, String>(){
			
			DatabaseConnector dbConnector = new DatabaseConnector(ContactsToSaveRec.this);
			String saveInfo = "";
			boolean contactAlreadyAdded = false;
			
			@Override
			protected String doInBackground(String... params) {
				dbConnector.open();
				Cursor cursor = dbConnector.getContactToSaveRecByNumber(contactNumber);
				// Already saved: only the message is set. Otherwise, a number found in the ignore
				// list is switched to save, and a new number is inserted with the "save" kind.
				if(cursor.getCount() > 0){
					saveInfo = r.getString(R.string.contact_already_added);
					contactAlreadyAdded = true;
				}else{
					cursor.close();
					cursor = dbConnector.getContactToIgnoreRecByNumber(contactNumber);
					if(cursor.getCount() > 0){
						dbConnector.updateIgnoreToSave(contactNumber);
						saveInfo = r.getString(R.string.contact_ignore_toRecord);
					}else{		
						dbConnector.insertContactToSaveOrIgnore(contactName, contactNumber, "save");
						saveInfo = r.getString(R.string.contact_added);
					}
				}
				
				cursor.close();
				dbConnector.close();
				return saveInfo;
			}
			
	        protected void onPostExecute(String result) {
	               super.onPostExecute(result);
	               // Both branches show the message; only a new or switched contact adds a row.
	               if(contactAlreadyAdded){
	            	   Toast.makeText(getApplicationContext(), saveInfo, Toast.LENGTH_LONG).show();
	               }else{
	            	   Toast.makeText(getApplicationContext(), saveInfo, Toast.LENGTH_LONG).show();
	            	   // The default-mode placeholder is dropped before the first real row is
	            	   // added, so it never appears next to saved contacts.
	            	   if(items.get(0).getItemName().contains((r.getString(R.string.default_mode)))){
	            		   items.clear();
	            	   }
	            	   if(!clearAll.isEnabled()){
	            		   clearAll.setEnabled(true);
	            	   }
	            	   
	            	   // Parentheses are stripped only for the row shown here; DatabaseConnector
	            	   // strips them, spaces and dashes from the stored number and from a deleted one.
	            	   contactNumber = contactNumber.replaceAll("\\(", "");
	            	   contactNumber = contactNumber.replaceAll("\\)", "");
	            	   
	            	   // The row is appended locally rather than read back from the database, so
	            	   // the list updates without a reload.
	            	   items.add(new Item(ContactsToSaveRec.this, contactName, contactNumber));
	            	   lvAdapter.notifyDataSetChanged();
	               }
	            }
	};
	//execute it  
	    asyn.execute("");
	}
	
	/**
	 * Asks for confirmation, then removes the contact by number from the database and the row at
	 * itemPosition from the list.
	 */
	private void deleteContact(final String number, final int itemPosition){
		// The no-result row of a search has no number and stands for no contact.
		if(number.equals("")) return;
		AlertDialog.Builder d = new AlertDialog.Builder(ContactsToSaveRec.this);
		d.setTitle(r.getString(R.string.remove_contact));
		d.setMessage(r.getString(R.string.wanna_remove_contact));
		d.setPositiveButton(r.getString(R.string.remove), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	        	 new DatabaseConnector(getApplicationContext()).deleteContact(number);
	        	
	        	 // itemPosition was captured when the row was clicked; the dialog blocks other
	        	 // taps, so it still points at the same row.
	        	 items.remove(itemPosition);
	        	 
	        	// When the last row is removed, the activity restarts so listContactsToSave shows
	        	// the default-mode placeholder again.
	        	if(items.size() == 0){
	        		
	        		Toast.makeText(getApplicationContext(), r.getString(R.string.contact_removed), Toast.LENGTH_LONG).show();
		        	Intent in = new Intent(ContactsToSaveRec.this, ContactsToSaveRec.class);
	                startActivity(in);
	                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	                finish();

	        	}else{
	        		Toast.makeText(getApplicationContext(), r.getString(R.string.contact_removed), Toast.LENGTH_LONG).show();
	        		lvAdapter.notifyDataSetChanged();
	        	}
	         }  });
		d.setNegativeButton(r.getString(R.string.no), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	    		//do nothing
	         }  });
		d.show();
	}
}
