/*
 * Shows and edits the list of contacts whose SMS messages are to be ignored, keeping it in the
 * `items` list that backs a `CustomAdapter`. On start, a background task reads the ignored
 * contacts from `DatabaseConnector`; adding goes through the system contact picker,
 * `onActivityResult` and then `processContact`; tapping a row asks to delete it. Searching filters
 * `items` in place, and `finishUp` restarts the activity afterwards so the full list is read
 * again. `contactName` and `contactNumber` carry the picked contact from `onActivityResult` into
 * `processContact`, so they must be set before that task starts.
 */
package com.belrevex.callersmsapptalker;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.provider.ContactsContract.CommonDataKinds;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.belrevex.utils.CustomAdapter;
import com.belrevex.utils.DatabaseConnector;
import com.belrevex.utils.Item;

import java.util.ArrayList;
import java.util.Locale;

public class ContactsToIgnoreSms extends ListActivity implements OnClickListener {
	
	ListView lst ;	
	/**
	 * Shared by every list operation: loading, searching, adding and deleting all replace or
	 * change it and then call `notifyDataSetChanged` on `lvAdapter`.
	 */
	ArrayList<Item> items = new ArrayList<Item>();	
	CustomAdapter lvAdapter;	
	Resources r;
	
	LinearLayout searchLayout;
	EditText enterRec;
	ImageButton searchRecButton;
	
	/**
	 * Static, so `finishUp` sets it to null; otherwise the class would keep holding this button,
	 * and through it the finished activity.
	 */
	public static Button add;
	Button clearAll;
	
	/**
	 * Request code that `onActivityResult` matches to recognise the contact picker's reply.
	 */
	private static final int PICK_CONTACT = 225;
	
	// For searching the entered contact
	ArrayList<String> searchResultsForNumbers = new ArrayList<String>();
	/**
	 * Set once a search has replaced the list with its matches; while true, leaving through
	 * `finishUp` starts a fresh instance so the unfiltered list comes back.
	 */
	boolean backToMain = false;	
	
	String contactNumber = "";
	String contactName = "";
	
	private InterstitialAd interstitial;
		
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	r = getResources();
        
        setContentView(R.layout.contacts_to_ignore_rec);   
        
        TextView title = (TextView)findViewById(R.id.title);
    	title.setText(r.getString(R.string.sms_contacts_ignore));
        
    	// Look up the AdView as a resource and load a request.
        AdView adView = (AdView) this.findViewById(R.id.ad);
        AdRequest adRequest = new AdRequest.Builder()
        .build();
        adView.loadAd(adRequest); 
           
       //Create the interstitial
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
       
        //Request for Ads
        AdRequest adRequest1 = new AdRequest.Builder()
        .build();
       
       // Load ads into Interstitial Ads
       interstitial.loadAd(adRequest1);
        
	    // `getActionBar` exists only from API 11 (Honeycomb) on, hence the version check.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {        
	    	getActionBar().setDisplayHomeAsUpEnabled(true);
	    	getActionBar().setTitle(r.getString(R.string.sms_contacts_ignore));
        }
                
        // The adapter reads `items` directly, so every change to the list has to be followed by
        // `notifyDataSetChanged`.
        lvAdapter = new CustomAdapter(ContactsToIgnoreSms.this, items, "");
	
        lst = getListView();
        lst.setAdapter(lvAdapter);
        
        // Runs asynchronously; `items` stays empty until the task's `onPostExecute` fills it.
        listContactsToIgnore();
        
        searchLayout = (LinearLayout)findViewById(R.id.search_layout);
        
        enterRec = (EditText)findViewById(R.id.search_rec_edit);
        searchRecButton = (ImageButton)findViewById(R.id.search_rec_button);
        
        add = (Button)findViewById(R.id.add);
        
        clearAll = (Button)findViewById(R.id.clear_all);
    	
        searchRecButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// An empty query would match every row, so a toast is shown instead of running the
				// search.
				if(!enterRec.getText().toString().equals(""))
					searchContact();
				else
					Toast.makeText(getApplicationContext(), r.getString(R.string.enter_something), Toast.LENGTH_SHORT).show();
			}
		});
        
        enterRec.setOnKeyListener(new OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				try {		        	    	
			    	// Returning false leaves the key for the EditText to handle as usual; the
			    	// search fires on the down event of Enter only.
			    	if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			    		if(!enterRec.getText().toString().equals(""))
							searchContact();
						else
							Toast.makeText(getApplicationContext(), r.getString(R.string.enter_something), Toast.LENGTH_SHORT).show();
			        }
		        }
			    catch(Exception e){}				
				return false;
			}
		});
        
        // Both buttons go to this activity's `onClick`, which tells them apart by view id.
        add.setOnClickListener(this);
        clearAll.setOnClickListener(this);
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the screen is kept on unless the preference was explicitly turned
        // off.
        boolean keepScreenOn = settings.getBoolean("prefKeepScreenOn", true);
        
        if (keepScreenOn) {        	
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        	
        }
    }
	
	private void listContactsToIgnore() {
		
		AsyncTask<String, Integer, Cursor> asyn = new AsyncTask<String, Integer, Cursor>() {

			// Opened in `doInBackground` and closed in `onPostExecute` once the cursor has been
			// read.
			DatabaseConnector dbConnector = new DatabaseConnector(ContactsToIgnoreSms.this);
			
			protected void onPreExecute() {
				super.onPreExecute(); 				
			}

			@Override
			protected Cursor doInBackground(String... params) {

				dbConnector.open();
				Cursor cursor = null;
				
				try{
					// If the query throws, `doInBackground` returns null and `onPostExecute`
					// leaves the list as it is.
					cursor = dbConnector.getContactsToIgnoreSms();
				}
				catch(Exception e){ }
				
				return cursor;
			}

			@Override
			protected void onPostExecute(Cursor result) {
				super.onPostExecute(result);
				
				if(result != null) {
					if(result.getCount() == 0){
										
						items.clear();
				        // A placeholder row whose name is the `default_mode` string; other code
				        // recognises it by that name.
				        items.add(new Item(ContactsToIgnoreSms.this, r.getString(R.string.default_mode), r.getString(R.string.no_contact_ignored)));
				        lvAdapter.notifyDataSetChanged();				    
				        
				        lst.setOnItemClickListener(new OnItemClickListener() {
			        		
			        		@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
			        				        			
			        			// Taps are ignored while the placeholder is the first row; once
			        			// `processContact` replaces it, a tap opens the delete dialog.
			        			if(!items.get(0).getItemName().contains(r.getString(R.string.default_mode)))
			        				deleteContact(items.get(position).getItemNo(), position);
			        		}
			        	});
				        			        				        
				        result.close();
						dbConnector.close();
					}
					else {
						// The clear-all button is only enabled here when rows exist, which implies
						// the layout can start it disabled.
						if(!clearAll.isEnabled())
							clearAll.setEnabled(true);
						
						items.clear();
					
						while(result.moveToNext()) {
							// Column 1 of the cursor is used as the name and column 2 as the
							// number, matching the order `Item` takes them in at the add step.
							items.add(new Item(ContactsToIgnoreSms.this, result.getString(1), result.getString(2)));
						}         
						
				        lvAdapter.notifyDataSetChanged();				    
				        
				        lst.setOnItemClickListener(new OnItemClickListener() {
			        		
			        		@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
			        			deleteContact(items.get(position).getItemNo(), position);
			        		}
			        	});
				        
				        result.close();
						dbConnector.close();
					}		
				}
			}		
		};
		
		asyn.execute("");		
    }
	
	/**
	 * Filters the current `items` in the background and replaces them with the matches, showing a
	 * cancelable progress dialog meanwhile. A row matches when its name or number contains the
	 * query, ignoring case; for example, "ann" matches the name "Joanna" and "555" matches the
	 * number "5551234".
	 */
	private void searchContact() {
		
		final ProgressDialog progDialog = ProgressDialog.show(this, r.getString(R.string.searching_contact), r.getString(R.string.please_wait), true);
		progDialog.setCancelable(true);
		
		AsyncTask<String, Integer, ArrayList<String>> asyn = new AsyncTask<String, Integer, ArrayList<String>>() {
			
			// Read when the task is created on the UI thread, so the background work does not
			// touch the `EditText`.
			String searchFor = enterRec.getText().toString();
			
			@Override
			protected ArrayList<String> doInBackground(String... params) {

				ArrayList<String> searchResults = new ArrayList<String>();
				searchResultsForNumbers.clear();
				
				try {
					for(int i = 0; i<items.size(); i++) {
				 		
						// Both sides are lowercased with the default locale, so the comparison
						// ignores case.
						if(items.get(i).getItemName().toLowerCase(Locale.getDefault()).contains(searchFor.toLowerCase(Locale.getDefault())) || 
								items.get(i).getItemNo().toLowerCase(Locale.getDefault()).contains(searchFor.toLowerCase(Locale.getDefault()))) {					
							searchResults.add(items.get(i).getItemName());
							// searchResultsForNumbers is cleared before each search; onPostExecute
							// pairs names and numbers by index.
							searchResultsForNumbers.add(items.get(i).getItemNo());
						}				 			
				 	}
				} 				
				catch(Exception e) {}
				
				return searchResults;
			}
			
			@Override
			protected void onPostExecute(ArrayList<String> result) {
				super.onPostExecute(result);
				
				// The no-result row has an empty number, and `deleteContact` returns early on
				// that, so tapping it does nothing.
				if(result.size()==0) {					
					                                    
                    items.clear();
                    items.add(new Item(ContactsToIgnoreSms.this, r.getString(R.string.no_result), ""));                   
				    lvAdapter.notifyDataSetChanged();
				                    
				    progDialog.dismiss();
				    
				    // Set in both branches, so any completed search makes `finishUp` reload the
				    // activity.
				    backToMain = true;
				}		    		   
			    else{			    		   				     				    
				    items.clear();				     				    
				    for(int i = 0; i < result.size(); i++){				    					 
					    // `result.get(i)` and `searchResultsForNumbers.get(i)` were added together
					    // in `doInBackground`, so index i refers to the same row in both.
					    items.add(new Item(ContactsToIgnoreSms.this, result.get(i), searchResultsForNumbers.get(i)));
				    }				     				    				     	
				    lvAdapter.notifyDataSetChanged();
				                    
				    progDialog.dismiss();
				    
				    backToMain = true;
			    }		    					
				// The search bar is hidden after any search; the restart in `finishUp` inflates
				// the layout again and brings it back along with the full list.
				searchLayout.setVisibility(View.GONE);
			}		
		};
		
		asyn.execute("");
	}

	/**
	 * The action-bar home button leaves through `finishUp`, like Back; for any other item,
	 * returning false leaves it unhandled here.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
    	
    	switch (item.getItemId()) {
        	case android.R.id.home:    		
        		finishUp();
        		return true;    	
        	default:
        		return false;
        }
    }
	
	/**
	 * Shows the interstitial only once its ad has finished loading; otherwise leaving proceeds
	 * without an ad.
	 */
	private void displayInterstitial () {

		if (interstitial != null && interstitial.isLoaded()) {

			interstitial.show();

		}

	}
			
	protected void onResume() {
		super.onResume();
	}
	
	public void onPause() {
		
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// On Back, an interstitial is shown if one is ready, then `finishUp` either restarts or
		// closes the activity before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			displayInterstitial() ;		
			finishUp();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * After a search, `items` holds only the matches, so a new instance is started to read the
	 * full list from the database again. Without a search, the activity just closes.
	 */
	private void finishUp() {
		
		add = null;
		
		if(backToMain) {			
			Intent in = new Intent(ContactsToIgnoreSms.this, ContactsToIgnoreSms.class);
            startActivity(in);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
		}
		else
			finish();
	}

	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.add) {
			
			// The picker returns a contact URI whose last path segment is the contact id, which
			// `onActivityResult` reads.
			final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, PICK_CONTACT);
		}
		else if(v.getId() == R.id.clear_all) {

			AlertDialog.Builder d = new AlertDialog.Builder(this);
			
	    	d.setTitle(r.getString(R.string.remove_contacts_ignore));
	    	d.setMessage(r.getString(R.string.wanna_remove_contacts_ignore));
	    	
	    	d.setPositiveButton(r.getString(R.string.yes), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
										
					// Removes every stored ignored contact, then restarts the activity so the
					// reload shows the empty placeholder.
					new DatabaseConnector(getApplicationContext()).deleteContactIgnoreSms();
	        		
	        		Toast.makeText(getApplicationContext(), r.getString(R.string.contacts_removed), Toast.LENGTH_LONG).show();
	        		
	        		Intent in = new Intent(ContactsToIgnoreSms.this, ContactsToIgnoreSms.class);
	                startActivity(in);
	                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	                finish();
				}
			});
	    	
	    	d.setNegativeButton(r.getString(R.string.no), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) { }
			});
	    	
	    	d.show();
		}
	}
	
	 @Override
	    public void onActivityResult(int reqCode, int resultCode, Intent data) { 
	 
	        // Looks up all phone rows of the picked contact. With more than one row, a dialog lets
	        // the user choose a number; with exactly one, it is used directly; with none, a toast
	        // says no number is associated.
	        switch (reqCode) { 
	        case (PICK_CONTACT) : 
	            if (resultCode == Activity.RESULT_OK) { 
	                Uri contactData = data.getData();	                

	        		// The contact id is passed as the selection argument, so only that contact's
	        		// phone rows are returned.
	        		String id = contactData.getLastPathSegment();
	 
	        		Cursor c =  getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null,
	        		    CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);
	            	
	        		int phoneIdx = c.getColumnIndex(CommonDataKinds.Phone.DATA);
	        	    int nameIdx = c.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
	        	    int phoneType = c.getColumnIndex(CommonDataKinds.Phone.TYPE);

	        	    if(c.getCount() > 1)
	        	    {
	        	    	CharSequence[] numbers = new CharSequence[c.getCount()];
	        	    	int index = 0;
	        	    	
	        	    	if (c.moveToFirst()) 
	        	        {	        	            
	        	            while (!c.isAfterLast()) { // Get all phone numbers.
	        
	        	            	// Turns the numeric phone type into its display label, with "" as
	        	            	// the label for custom types; each entry then reads, for example,
	        	            	// "Mobile: 555 123".
	        	            	String type = (String) CommonDataKinds.Phone.getTypeLabel(getResources(), c.getInt(phoneType), "");
	        	            	String number = type + ": " + c.getString(phoneIdx);	        	            	
	        	            	// Every row belongs to the same contact, so the name is the same
	        	            	// each time through the loop.
	        	            	contactName = c.getString(nameIdx);	        	            	
	        	            	numbers[index++] = number;
	        	            	c.moveToNext();
	        	            }
	        	            
	        	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	         
	        	            builder.setItems(numbers, new DialogInterface.OnClickListener() {
	        	            	public void onClick(DialogInterface dialog, int item) {

	        	            		String number = (String)numbers[item];
	        	            		// Removes the label and the ": " after it: for "Mobile: 555
	        	            		// 123", the colon is at index 6 and `substring(8)` gives "555
	        	            		// 123".
	        	            		int index = number.indexOf(":");
	        	            		
	        	            		contactNumber = number.substring(index + 2);
	        	            		
	        	            		processContact();
	        	            	}
	        	            });
	        	            AlertDialog alert = builder.create();
	        	            alert.setOwnerActivity(this);
	        	            alert.show();

	        	        }
	        	    }
	        	    else if(c.getCount() == 1){
	        	    	
	        	    	c.moveToFirst();	        	    	
	        	    	contactNumber = c.getString(phoneIdx);	        	    	
	                	contactName = c.getString(nameIdx);
	                	
	                	processContact();
	        	    }
	        	    else {
	        	    	Toast.makeText(getApplicationContext(), r.getString(R.string.number_not_associated), Toast.LENGTH_LONG).show();
	        	    }
	        	    // The dialog keeps its own `numbers` array, so the cursor can be closed while
	        	    // the dialog is still showing.
	        	    c.close();
	            } 
	            break; 
	        }
	    }
		
	/**
	 * Saves the picked number in the background. If a first lookup by number finds a row, the
	 * contact is reported as already added. Otherwise a second lookup by number chooses between
	 * `updateSaveToIgnoreSms` on the existing row and inserting a new row marked "ignore". Only a
	 * newly ignored contact is appended to the visible list.
	 */
	private void processContact() {
		
		AsyncTask<String, Integer, String> asyn = new AsyncTask<String, Integer, String>() {
			
			DatabaseConnector dbConnector = new DatabaseConnector(ContactsToIgnoreSms.this);
			String saveInfo = "";
			boolean contactAlreadyAdded = false;
			
			@Override
			protected String doInBackground(String... params) {
				
				dbConnector.open();
				
				Cursor cursor = dbConnector.getContactToIgnoreRecByNumberSms(contactNumber);
				
				if(cursor.getCount() > 0){
					
					saveInfo = r.getString(R.string.contact_already_added);	
					contactAlreadyAdded = true;
				}
				else {
					
					// Closes the first cursor before the variable is reused; the close after the
					// branches handles whichever cursor is current at that point.
					cursor.close();
					cursor = dbConnector.getContactToSaveRecByNumberSms(contactNumber);
					
					if(cursor.getCount() > 0) {
						
						dbConnector.updateSaveToIgnoreSms(contactNumber);
						saveInfo = r.getString(R.string.contact_record_toIgnore);
					}
					else {
						
						dbConnector.insertContactToSaveOrIgnoreSms(contactName, contactNumber, "ignore");
						saveInfo = r.getString(R.string.contact_added);
					}
				}
				
				cursor.close();
				dbConnector.close();
				
				return saveInfo;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				// When the contact was already added, only the message is shown and the list stays
				// unchanged.
				if(contactAlreadyAdded){
					
					Toast.makeText(getApplicationContext(), saveInfo, Toast.LENGTH_LONG).show();
				}
				else {
					
					Toast.makeText(getApplicationContext(), saveInfo, Toast.LENGTH_LONG).show();
								
					// Drops the "no contact ignored" placeholder before the first real row is
					// added, so the row-tap listener set for the empty case starts deleting.
					if(items.get(0).getItemName().contains(r.getString(R.string.default_mode)))
						items.clear();
								
					if(!clearAll.isEnabled())
						clearAll.setEnabled(true);
								
					// remove () brackets around numbers input
					contactNumber = contactNumber.replaceAll("\\(", "");
					// Parentheses are stripped only from the displayed copy, e.g. "(555) 123" is
					// shown as "555 123"; DatabaseConnector strips them, spaces and dashes from the
					// stored number and from a deleted one.
					contactNumber = contactNumber.replaceAll("\\)", "");
								
					items.add(new Item(ContactsToIgnoreSms.this, contactName, contactNumber));			    			
					lvAdapter.notifyDataSetChanged();
				}
			}		
		};
		
		asyn.execute("");
	}
	
	/**
	 * Asks for confirmation, then deletes the contact's row by number and removes the row at the
	 * tapped position. The position matches the index in `items`, since the adapter shows that
	 * list in order.
	 */
	private void  deleteContact(final String number, final int itemPosition) {
		// The no-result row of a search has no number and stands for no contact.
		if(number.equals("")) return;
    	
		AlertDialog.Builder d = new AlertDialog.Builder(this);
    	d.setTitle(r.getString(R.string.remove_contact));
    	d.setMessage(r.getString(R.string.wanna_remove_contact));
    	
    	d.setPositiveButton(r.getString(R.string.remove), new DialogInterface.OnClickListener() {
			
			/*
			 * Delete the record
			 */
			public void onClick(DialogInterface dialog, int which) {
										
				new DatabaseConnector(getApplicationContext()).deleteContactSms(number);
				items.remove(itemPosition);
								
				// When the last row is gone, the activity restarts so the reload shows the
				// empty-list placeholder instead of a blank list.
				if(items.size() == 0) {
					
		        	Toast.makeText(getApplicationContext(), r.getString(R.string.contact_removed), Toast.LENGTH_LONG).show();
		        	
		        	Intent in = new Intent(ContactsToIgnoreSms.this, ContactsToIgnoreSms.class);
		            startActivity(in);
		            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		            finish();
				}
				else {					
					Toast.makeText(getApplicationContext(), r.getString(R.string.contact_removed), Toast.LENGTH_LONG).show();					
					lvAdapter.notifyDataSetChanged();
				}
			}
		});
    	
    	d.setNegativeButton(r.getString(R.string.no), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) { }
		});
    	
    	d.show();
    }
}
