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

@SuppressWarnings("deprecation")
public class ContactsToIgnoreRec extends ListActivity implements OnClickListener{
	ListView lst;
	ArrayList<Item> items = new ArrayList<Item>();
	ArrayList<String> searchResultsForNumbers = new ArrayList<String>();
	CustomAdapter lvAdapter;
	LinearLayout searchLayout;
	EditText enterRec;
	ImageButton searchRecButton;
	Resources r;
	boolean backToMain = false;
	public static Button add;
	Button clearAll;
	String contactNumber = "";
	String contactName = "";
	private final static int PICK_CONTACT = 225;
	private InterstitialAd interstitial;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		r = getResources();
		setContentView(R.layout.contacts_to_ignore_rec);
		
		// Look up the AdView as a resource and load a request.
  		 AdView adView = (AdView) this.findViewById(R.id.ad);
  		 AdRequest adRequest = new AdRequest.Builder().build();
  		 adView.loadAd(adRequest);
  		 // Prepare an interstitial ad
  		interstitial = new InterstitialAd(this);
  		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
  		AdRequest adRequest2 = new AdRequest.Builder().build();
  		interstitial.loadAd(adRequest2);
		
		// The action bar only exists from Honeycomb onward, so the up button and title are set
		// only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(r.getString(R.string.contacts_ignore));
		}
		
		lvAdapter = new CustomAdapter(ContactsToIgnoreRec.this, items, "");
		lst = getListView();
		lst.setAdapter(lvAdapter);
		
		//list the contacts for ignoring recognition
		listContactsToIgnore();
		
		//initiate the objects on the screen 
		searchLayout = (LinearLayout) findViewById(R.id.search_layout);
		enterRec = (EditText) findViewById(R.id.search_rec_edit);
		searchRecButton = (ImageButton) findViewById(R.id.search_rec_button);
		add = (Button) findViewById(R.id.add);
		clearAll = (Button) findViewById(R.id.clear_all);
		
		//set actions to search for contact
		//search for all contact when search button is pressed
		searchRecButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!enterRec.getText().toString().equals("")) {
					searchContact();
				}
				else {
					Toast.makeText(getApplicationContext(), r.getString(R.string.enter_something), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		//search for all contact when [enter] button is pressed
		enterRec.setOnKeyListener(new OnKeyListener()
		{
		    public boolean onKey(View arg0, int keyCode, KeyEvent event)
		    {
		        try
		        {
		            // If the event is on the "enter" button
		            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
		            {
		            	//check that the search box contains at least one character
		            	if (!enterRec.getText().toString().equals("")) {
		  					searchContact();
		  				}
		  				else {
		  					Toast.makeText(getApplicationContext(), r.getString(R.string.enter_something), Toast.LENGTH_SHORT).show();
		  				}
		            }
		        }
		        catch (Exception ex)
		        {
		        	
		        }
		        return false;
		    }
		});
		
		//set button actions to add or clear contacts to ignore
		add.setOnClickListener(this);
		clearAll.setOnClickListener(this);
		
		//check if screen should be kept on
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The screen stays on by default when the preference has never been set.
		boolean keepScreenOn = pref.getBoolean("prefKeepScreenOn", true);
		if (keepScreenOn) {
			getWindow().addFlags(
			         WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	//list all the contacts to be ignored contacts 
	private void listContactsToIgnore() {
		AsyncTask<String, Integer, Cursor> asyn = new AsyncTask<String, Integer, Cursor>() {
			DatabaseConnector dbConnector = new DatabaseConnector(ContactsToIgnoreRec.this);
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected Cursor doInBackground(String... params) {
				dbConnector.open();
				Cursor cursor = null;
				try {
					cursor = dbConnector.getContactsToIgnore();
				} catch (Exception e) {
					
				}
				return cursor;
			}
			
			@Override
			protected void onPostExecute(Cursor result) {
				super.onPostExecute(result);
				if (result != null) {
					//check if it is empty then give instruction to users
					if (result.getCount() == 0) {
						items.clear();
						items.add(new Item(ContactsToIgnoreRec.this, r.getString(R.string.default_mode), r.getString(R.string.no_contact_ignored)));
						lvAdapter.notifyDataSetChanged();
						// While the list holds only the placeholder row, taps are ignored, because
						// item 0 is the placeholder and has no number worth deleting.
						lst.setOnItemClickListener(new OnItemClickListener() {
				            @Override
				            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				                    long arg3) {
				               //only delete when the list no longer shows the placeholder item
				            	if (!items.get(0).getItemName().contains(r.getString(R.string.default_mode))) {
									// The placeholder check reads item 0 rather than the tapped
									// row, so it relies on the placeholder being the sole entry
									// whenever it is shown.
									deleteContact(items.get(position).getItemNo(), position);
				            	}
				            }
				        });
						
						result.close(); //close the connection
						dbConnector.close();
						
					}
					else {
						if (!clearAll.isEnabled()) {
							clearAll.setEnabled(true);
						}
						items.clear();
						//list all the contacts to ignore
						while (result.moveToNext()) {
							// Column 1 becomes the item name and column 2 the item number; this
							// order must match the columns returned by getContactsToIgnore.
							items.add(new Item(ContactsToIgnoreRec.this, result.getString(1), result.getString(2)));
						}
						lvAdapter.notifyDataSetChanged();
						// The listener is replaced on every reload, so after a refresh with
						// contacts present, any row can be tapped to delete it.
						lst.setOnItemClickListener(new OnItemClickListener() {
				            @Override
				            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				                    long arg3) {
				               //delete the contact to ignore
				            	deleteContact(items.get(position).getItemNo(), position);
				            }
				        });
				        
						result.close(); //close the connection
						dbConnector.close();
					}
				}
			}
			
		};
		asyn.execute("");
	}
	
	//this will search the listed contacts to ignore by name or number
	private void searchContact() {
		ProgressDialog progDialog = ProgressDialog.show(ContactsToIgnoreRec.this, 
				r.getString(R.string.searching_contact), 
				r.getString(R.string.please_wait), 
				true);
		progDialog.setCancelable(true);
		
		AsyncTask<String, Integer, ArrayList<String>> asyn = new AsyncTask<String, Integer, ArrayList<String>>() {

			// The query text is captured when the task is built on the UI thread, so the
			// background thread never reads the EditText.
			String searchFor = enterRec.getText().toString();
			
			@Override
			protected ArrayList<String> doInBackground(String... params) {
				ArrayList<String> searchResults = new ArrayList<String>();
				searchResultsForNumbers.clear();
				try {
					for (int i = 0; i < items.size(); i++) {
						//search based on the name and number
						if (items.get(i).getItemName().toLowerCase(Locale.getDefault()).contains(searchFor.toLowerCase(Locale.getDefault())) || 
							items.get(i).getItemNo().toLowerCase(Locale.getDefault()).contains(searchFor.toLowerCase(Locale.getDefault()))) {
							searchResults.add(items.get(i).getItemName());
							// Names go to the returned list and numbers to searchResultsForNumbers
							// at the same step, so index i in both refers to the same contact.
							searchResultsForNumbers.add(items.get(i).getItemNo());
						}
					}
				} catch (Exception e) {}
				return searchResults;
			}
			@Override
			protected void onPostExecute(ArrayList<String> result) {
				super.onPostExecute(result);
				if (result.size() == 0) {
					items.clear();
					items.add(new Item(ContactsToIgnoreRec.this, r.getString(R.string.no_result), ""));
					lvAdapter.notifyDataSetChanged();
					progDialog.dismiss();
					// After any search, backToMain makes leaving the screen reopen it with the
					// full list, not close it.
					backToMain = true;
				}
				else {
					items.clear();
					//return the contacts matching the search
					for (int i = 0; i<result.size(); i++) {
						// The pairing relies on searchResultsForNumbers being index-aligned with
						// result.
						items.add(new Item(ContactsToIgnoreRec.this, result.get(i), searchResultsForNumbers.get(i)));
					}
					lvAdapter.notifyDataSetChanged();
					progDialog.dismiss();
					backToMain = true;
				}
				//hide searchLayout after search
				searchLayout.setVisibility(View.GONE);
			}
		};
		asyn.execute("");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean returnValue = false;
		switch(item.getItemId()) {
			case android.R.id.home:
				//leave this screen from the action bar
				finishUp();
				returnValue = true;
			// There is no break after the home case; it falls through to default, which only
			// breaks, so the result stays true.
			default:
				break;
		}
		return returnValue;
	}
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
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// The interstitial is only shown if it finished loading; otherwise the back key just
	    	// closes the screen.
	    	displayInterstitial();
	        finishUp();
	    }

	    // The back key is still passed to the superclass after finishUp, so the default back
	    // handling also runs.
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * this will close the screen, reopening the full list first after a search
	 */
	private void finishUp() {
		// The static add reference is cleared here so the finished activity's button is not kept
		// alive through the static field.
		add = null;
		if (backToMain) {
			// The screen is restarted rather than refreshed in place, so the full list is reloaded
			// from the database.
			Intent in = new Intent(ContactsToIgnoreRec.this, ContactsToIgnoreRec.class);
			startActivity(in);   
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left); 
			finish();
		}
		else {
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add) {
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		    startActivityForResult(intent, PICK_CONTACT);
		}
		else if (v.getId() == R.id.clear_all) {
			AlertDialog.Builder d = new AlertDialog.Builder(ContactsToIgnoreRec.this);
			d.setTitle(r.getString(R.string.remove_contacts_ignore));
			d.setMessage(r.getString(R.string.wanna_remove_contacts_ignore));
			d.setPositiveButton(r.getString(R.string.yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					// Clearing everything restarts the screen instead of clearing items, so the
					// placeholder state comes from a fresh load.
					new DatabaseConnector(getApplicationContext()).deleteContactIgnore();
					Toast.makeText(getApplicationContext(), r.getString(R.string.contacts_removed), Toast.LENGTH_LONG).show();
					Intent in = new Intent(ContactsToIgnoreRec.this, ContactsToIgnoreRec.class);
					startActivity(in);   
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left); 
					finish();
				}
			});
			d.setNegativeButton(r.getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					//dismiss and do nothing
				}
			});
			
			d.show();
		}
	}


	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	  switch (reqCode) {
	    case (PICK_CONTACT) :
	      if (resultCode == Activity.RESULT_OK) {
	        Uri result = data.getData();
	        // The last path segment of the picked contact URI is used as the CONTACT_ID to look up
	        // every phone row for that contact.
	        String id = result.getLastPathSegment();
	        Cursor c = getContentResolver().query(Phone.CONTENT_URI, 
	        										null, 
	        										Phone.CONTACT_ID +"=?", 
	        										new String[]{id}, 
	        										null);
	       
	        // Get the column index of the phone number
	        int numberIdx = c.getColumnIndex(Phone.NUMBER);
	        int nameIdx = c.getColumnIndex(Phone.DISPLAY_NAME);
	        int type = c.getColumnIndex(Phone.TYPE);
	        
	        // If a contact has several numbers, the user is offered a choice. Each entry is shown
	        // as "label: number", for example "Mobile: 555 0100".
	        if (c.getCount() > 1) {
	        	CharSequence[] numbers = new CharSequence[c.getCount()];
	        	String number;
				int i = 0;
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						int thisType = c.getInt(type);
						number = (String)Phone.getTypeLabel(getResources(), thisType, "");
						number = number + ": " + c.getString(numberIdx);
						// contactName is overwritten on every row; all rows share one contact, so
						// the last value is as good as any.
						contactName = c.getString(nameIdx);
						numbers[i++] = number;
						c.moveToNext();
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
			        builder.setItems(numbers, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int item) {
			                String number = (String)numbers[item];
			                // This strips the "label: " prefix by cutting after the first colon
			                // and the following space. For "Work: 555 0100", the index is 4 and
			                // the substring starts at 6, giving "555 0100".
			                int index = number.indexOf(":");
			                contactNumber = number.substring(index + 2);
			                processContact();
			            }
			        });
			        AlertDialog alert = builder.create();
			        alert.setOwnerActivity(ContactsToIgnoreRec.this);
			        alert.show();
			        
				}
	        }
	        else if (c.getCount() == 1) {
	        	// With exactly one number there is no choice to make, so it is taken directly.
	        	c.moveToFirst();
	        	contactNumber = c.getString(numberIdx);
	        	contactName = c.getString(nameIdx);
	        	processContact();
	        }
	        else {
	        	// A contact with no phone rows cannot be ignored, since the stored key is the
	        	// number.
	        	Toast.makeText(getApplicationContext(), r.getString(R.string.number_not_associated), Toast.LENGTH_LONG).show();
	        }
	        c.close();
	      }
	     break;
	}
	}

	/**
	 * this method adds the selected contact to the ignore list, or moves it there
	 * from the list of contacts to save
	 */
	private void processContact() {
		AsyncTask<String, Integer, String> asyn = new AsyncTask<String, Integer, String>() {
			
			DatabaseConnector dbConnector = new DatabaseConnector(ContactsToIgnoreRec.this);
			String saveInfo = "";
			boolean contactAlreadyAdded = false;
			
			@Override
			protected String doInBackground(String... params) {
				dbConnector.open(); 
				Cursor cursor = dbConnector.getContactToIgnoreRecByNumber(contactNumber);
				// A number already on the ignore list is not added again. A number on the save
				// list is moved across, and only unknown numbers are inserted as new "ignore"
				// rows.
				if (cursor.getCount() > 0) {
					saveInfo = r.getString(R.string.contact_already_added);
					contactAlreadyAdded = true;
				}
				else {//else check saved record
					cursor.close();
					cursor = dbConnector.getContactToSaveRecByNumber(contactNumber);
					if (cursor.getCount() > 0) {
						dbConnector.updateSaveToIgnore(contactNumber);
						saveInfo = r.getString(R.string.contact_record_toIgnore);
					}
					else {
						dbConnector.insertContactToSaveOrIgnore(contactName, contactNumber, "ignore");
						saveInfo = r.getString(R.string.contact_added); 
					}
				}
				cursor.close(); //close the connection
				dbConnector.close();
				return saveInfo;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				//check if this contact has been already added
				if (contactAlreadyAdded) {
					Toast.makeText(getApplicationContext(), saveInfo, Toast.LENGTH_LONG).show();
				}
				//display contact added or contact's records added 
				else {
					Toast.makeText(getApplicationContext(), saveInfo, Toast.LENGTH_LONG).show();
					// Adding the first real contact removes the "no contact ignored" placeholder
					// so it does not stay beside real entries.
					if (items.get(0).getItemName().contains(r.getString(R.string.default_mode))) {
						items.clear();
					}
					if (!clearAll.isEnabled()) {
						clearAll.setEnabled(true);
					}
					// Parentheses are removed only from the number shown in the list; DatabaseConnector
					// strips them, spaces and dashes from the stored number and from a deleted one.
					contactNumber = contactNumber.replaceAll("\\(", "");
					contactNumber = contactNumber.replaceAll("\\)", "");
					items.add(new Item(ContactsToIgnoreRec.this, contactName, contactNumber));
					lvAdapter.notifyDataSetChanged();
				}
			}
			
		};
		asyn.execute("");
	}
	
	/**
	 * This method is called when an item is selected and give option to delete or not
	 * @param number - the contact's number
	 * @param itemPosition - position in the array of items
	 */
	private void deleteContact(final String number, final int itemPosition) {
		// The no-result row of a search has no number and stands for no contact.
		if (number.equals("")) return;
		AlertDialog.Builder d = new AlertDialog.Builder(ContactsToIgnoreRec.this);
		d.setTitle(r.getString(R.string.remove_contact));
		d.setMessage(r.getString(R.string.wanna_remove_contact));
		d.setPositiveButton(r.getString(R.string.remove), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				new DatabaseConnector(getApplicationContext()).deleteContact(number);
				// The row is removed by its position at the time the dialog was opened, so the
				// list must not change while the dialog is showing.
				items.remove(itemPosition);
				// When the last contact is deleted, the screen is restarted so the empty-list
				// placeholder and its tap guard are set up again.
				if(items.size()==0){
					Toast.makeText(getApplicationContext(), r.getString(R.string.contact_removed), Toast.LENGTH_LONG).show();
					Intent in = new Intent(ContactsToIgnoreRec.this, ContactsToIgnoreRec.class);
					startActivity(in);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					finish();
				}
				else{
					Toast.makeText(getApplicationContext(), r.getString(R.string.contact_removed), Toast.LENGTH_LONG).show();
					lvAdapter.notifyDataSetChanged();
				}
			}
		});
		d.setNegativeButton(r.getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				//dismiss and do nothing
			}
		});
		
		d.show();
	}
}
