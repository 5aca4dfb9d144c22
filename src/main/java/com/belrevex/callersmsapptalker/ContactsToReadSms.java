/*
 * Keeps the list of contacts whose SMS/MMS the app records, stored through DatabaseConnector, and
 * lets the user add one with the system contact picker, remove one by tapping it, clear them all,
 * or filter the list by text. All lookups and writes run in AsyncTasks whose results change the
 * shared items list, and then notifyDataSetChanged() redraws it through lvAdapter.
 * onActivityResult sets contactName and contactNumber before processContact() reads them. A search
 * replaces items with its matches and sets backToMain, so leaving the screen starts a fresh copy
 * that loads the full list again.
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
import android.view.WindowManager;
import android.widget.AdapterView;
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

/**
 * Implements View.OnClickListener so the add and clear-all buttons share the onClick below.
 */
public class ContactsToReadSms extends ListActivity implements View.OnClickListener{

	private InterstitialAd interstitial;
	Resources resources;
	CustomAdapter lvAdapter;
	ListView lst;
	/**
	 * Rows shown by lvAdapter; listing, search, adding and deleting all replace or change this
	 * same list.
	 */
	ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * Numbers matching the last search, kept at the same indexes as the names that doInBackground
	 * returns.
	 */
	ArrayList<String> searchResultsForNumbers = new ArrayList<String>();
	/**
	 * Static and public, and set to null in finishUp() when the screen is left.
	 */
	public static Button add;
	Button clearAll;
	EditText enterRec;
	ImageButton searchRecButton;
	LinearLayout searchLayout;
	private static final int PICK_CONTACT = 225;
	/**
	 * Becomes true after any search, because the list then holds only matches; finishUp() then
	 * starts a new instance instead of just finishing.
	 */
	boolean backToMain = false;
	/**
	 * Set from the picked contact in onActivityResult or its number dialog, then read by
	 * processContact().
	 */
	String contactNumber = "";
	String contactName = "";
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    resources = getResources();
	    
	    //contains the layout of the Activity
	    setContentView(R.layout.contacts_to_save_rec);
	    TextView title = (TextView)findViewById(R.id.title);
	    title.setText(resources.getString(R.string.sms_contacts_record));
	    
	    AdView adView = (AdView) this.findViewById(R.id.ad);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
		
		interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    AdRequest adRequestInters = new AdRequest.Builder().build();
	    interstitial.loadAd(adRequestInters);
	    
	    // The action bar, with its Up arrow and title, is only set up on API 11 and later.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(resources.getString(R.string.sms_contacts_record));
		}
	    
	    // The adapter is built over items, so each later change to items needs
	    // notifyDataSetChanged() before it shows.
	    lvAdapter = new CustomAdapter(this, items, "");
		lst = this.getListView();
		lst.setAdapter(lvAdapter);
		
		// Its onPostExecute runs on the main thread after onCreate returns, so clearAll and the
		// other views found below are set by the time it uses them.
		listContactsToSave();
		
		searchLayout = (LinearLayout)findViewById(R.id.search_layout);
		enterRec = (EditText)findViewById(R.id.search_rec_edit);
		searchRecButton = (ImageButton)findViewById(R.id.search_rec_button);
		add = (Button)findViewById(R.id.add);
		clearAll = (Button)findViewById(R.id.clear_all);
	    
	    searchRecButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A search runs only for non-empty text; otherwise a hint toast is shown.
				if(!(enterRec.getText().toString().equals(""))){
					searchContact();
				}
				else
					Toast.makeText(getApplicationContext(), resources.getString(R.string.enter_something), Toast.LENGTH_SHORT).show();
			}
		});
	    enterRec.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                try {
                    // Searches only on the ENTER key-down event, so one key press does not start
                    // two searches.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                    	if(!(enterRec.getText().toString().equals(""))){
        					searchContact();
        				}
        				else
        					Toast.makeText(getApplicationContext(), resources.getString(R.string.enter_something), Toast.LENGTH_SHORT).show();
                }catch (Exception ignored) {
                }
                // Returning false lets the key event go on to the default handling.
                return false;
            }
        });
	    
	    add.setOnClickListener(this);
	    clearAll.setOnClickListener(this);
	    
	    SharedPreferences defaultSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Keeps the screen on unless "prefKeepScreenOn" is set to false; it defaults to true.
		if(defaultSharedPrefs.getBoolean("prefKeepScreenOn",true))getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    super.onOptionsItemSelected(item);

	    // Only the Up (home) item is handled here and returns true; every other item returns
	    // false.
	    boolean returnValue = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finishUp();
	            break;
	        
	        default:
	            returnValue = false;
	            break;
	    }
	    return returnValue;
	}
	
	//to list the people to save records of their sms/MMS
	private void listContactsToSave(){
		AsyncTask<String,Integer,Cursor> asyn = new AsyncTask<String,Integer,Cursor>(){

			DatabaseConnector dbConnector = new DatabaseConnector(ContactsToReadSms.this);
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Cursor doInBackground(String... params) {
				// Runs off the main thread; if the query throws, the cursor stays null and
				// onPostExecute leaves the list as it is.
				dbConnector.open();
				Cursor cursor = null;
				try{
					cursor = dbConnector.getContactsToSaveSms();
				}catch(Exception e){
					
				}
				return cursor;
			}


			@Override
			protected void onPostExecute(Cursor result) {
				super.onPostExecute(result);
				if(result!=null){
					// With no saved contacts, a single placeholder row says that default mode
					// covers all contacts except ignored ones.
					if(result.getCount()==0){
						items.clear();
						items.add(new Item(ContactsToReadSms.this, resources.getString(R.string.default_mode), resources.getString(R.string.all_contacts_except_ignored)));
						lvAdapter.notifyDataSetChanged();
						lst.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								// Clicks do nothing while the first row is still the placeholder;
								// once processContact() has removed it, taps on added rows open
								// the delete dialog.
								if(!items.get(0).getItemName().contains(resources.getString(R.string.default_mode)))
									deleteContact(items.get(position).getItemNo(), position);
							}
							
						});
						result.close();
						dbConnector.close();
					}
					else{
						
						if(!clearAll.isEnabled()) clearAll.setEnabled(true);
						items.clear();
						// Column 1 of each row becomes the item name and column 2 the item number
						// that deleteContact() later uses.
						while(result.moveToNext()){
							items.add(new Item(ContactsToReadSms.this, result.getString(1), result.getString(2)));
						}
						lvAdapter.notifyDataSetChanged();
						lst.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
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
	
	//to search for a specific contact
	private void searchContact(){
		// Indeterminate dialog that stays up until onPostExecute dismisses it; the user can also
		// cancel it.
		final ProgressDialog progDialog = ProgressDialog.show(this, 
				resources.getString(R.string.searching_contact), 
				resources.getString(R.string.please_wait), true);
		progDialog.setCancelable(true);
		AsyncTask<String, Integer, ArrayList<String>> asyn = new AsyncTask<String, Integer, ArrayList<String>>(){
			
			// Read when the task is built on the main thread, before doInBackground runs.
			String searchFor = enterRec.getText().toString();
			
			@Override
			protected ArrayList<String> doInBackground(String... params) {
				ArrayList<String> searchResults = new ArrayList<String>();
				searchResultsForNumbers.clear();
				//we search in our contact items list
				try{
					// Matches case-insensitively on name or number with the default locale; for
					// example "an" matches both "Anna" and "Dan".
					for (int i=0;i<items.size();i++) {
						//we search for the input in both names and numbers
			   		 	if(items.get(i).getItemName().toLowerCase(Locale.getDefault()).contains(searchFor.toLowerCase(Locale.getDefault()))||items.get(i).getItemNo().toLowerCase(Locale.getDefault()).contains(searchFor.toLowerCase(Locale.getDefault()))){
			   		 		searchResults.add(items.get(i).getItemName());
			   		 		// Matching numbers go to a field cleared before each search, at the
			   		 		// same index as their names in searchResults.
			   		 		searchResultsForNumbers.add(items.get(i).getItemNo());
			   		 	}
					}
				}catch(Exception e){
					
				}
				return searchResults;
			}

			@Override
			protected void onPostExecute(ArrayList<String> result) {
				super.onPostExecute(result);
				//if list is empty display no result
				if(result.size()==0){
					items.clear();
					items.add(new Item(ContactsToReadSms.this, resources.getString(R.string.no_result), ""));
					lvAdapter.notifyDataSetChanged();
					progDialog.dismiss();
					backToMain = true;
				}
				else{
					// items now holds only the matches, so a second search looks only through
					// these until the screen reloads.
					items.clear();
					//else display the result
					for(int i = 0;i<result.size();i++){
						// searchResultsForNumbers[i] belongs to result[i].
						items.add(new Item(ContactsToReadSms.this, result.get(i), searchResultsForNumbers.get(i)));
					}
					
					lvAdapter.notifyDataSetChanged();
					progDialog.dismiss();
					backToMain = true;
				}
				// Hides the search bar after a search, whatever its result.
				searchLayout.setVisibility(View.GONE);
				
			}
			
		};
		asyn.execute("");
	}
	
	private void displayInterstitial() {
	    
		// Shows the interstitial only if it has finished loading by the time Back is pressed.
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
	public boolean onKeyDown(int keyCode, KeyEvent event){
	    // Back shows the interstitial if ready and leaves through finishUp(), so a filtered list
	    // is reloaded.
	    if (keyCode == KeyEvent.KEYCODE_BACK){
	      displayInterstitial();
	      finishUp();
	    }
		
	    return super.onKeyDown(keyCode, event);
	}
	
	private void finishUp(){
		
		add=null;
		// After a search, a new instance is started with a slide animation so the full list is
		// loaded from the database.
		if(backToMain){
			Intent in = new Intent(this, ContactsToReadSms.class);
	    	startActivity(in);
	    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			finish();
		}
		else finish();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.add){
			// Opens the system contact picker; the chosen contact comes back in onActivityResult
			// under PICK_CONTACT.
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, PICK_CONTACT);
		}else if(v.getId()==R.id.clear_all){
			// Clearing asks for confirmation; "no" does nothing.
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(resources.getString(R.string.remove_contacts_record));
			dialogBuilder.setMessage(resources.getString(R.string.wanna_remove_contacts_record));
			dialogBuilder.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					DatabaseConnector dbConnector = new DatabaseConnector(getApplicationContext());
					// Removes every saved contact, then restarts the screen so
					// listContactsToSave() shows the placeholder row.
					dbConnector.deleteContactSaveSms();
					Toast.makeText(getApplicationContext(), resources.getString(R.string.contacts_removed), Toast.LENGTH_LONG).show();
					Intent in = new Intent(ContactsToReadSms.this, ContactsToReadSms.class);
			    	startActivity(in);
			    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					finish();
				}
				
			});
			dialogBuilder.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
				
			});
			dialogBuilder.show();
			
		}
	}
	
	//dealing with contact addition
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	  // Only a successful pick is handled; a cancelled picker changes nothing.
	  if (resultCode == RESULT_OK) {
	        switch (reqCode) {
	        
	          case (PICK_CONTACT) :
	        	  Uri result = data.getData();
	        	  
	        	  // The last path segment of the picked contact URI is its contact id, used to
	        	  // fetch all of its phone rows.
	        	  String id = result.getLastPathSegment();
	        	  Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?", new String[]{id}, null);
	        	  
	        	  int phoneIdx = cursor.getColumnIndex(Phone.DATA);
	        	  int nameIdx = cursor.getColumnIndex(Phone.DISPLAY_NAME);
	        	  int phoneType = cursor.getColumnIndex(Phone.TYPE);
	        	  // With several numbers the user picks one from a dialog, and processContact()
	        	  // runs only after that choice.
	        	  if (cursor.getCount() > 1) {
                      final CharSequence[] numbers = new CharSequence[cursor.getCount()];
                      int i = 0;

                      if (cursor.moveToFirst()) {
                          for (; !cursor.isAfterLast(); cursor.moveToNext()) {

                              // Each entry is "label: number"; for "Mobile: 555 1234",
                              // indexOf(":") finds the colon after the label and substring(index +
                              // 2) skips ": ", leaving "555 1234".
                              String type = (String) Phone.getTypeLabel(getResources(), cursor.getInt(phoneType), "");
                              numbers[i++] = type + ": " + cursor.getString(phoneIdx);
                          // All rows belong to one contact, so the name taken from the last row is
                          // the contact's name.
                          contactName = cursor.getString(nameIdx);
                          }
                          AlertDialog.Builder builder = new AlertDialog.Builder(this);
                          builder.setItems(numbers, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int item) {
                                  String number = (String) numbers[item];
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
                  else if (cursor.getCount() == 1) {
                      cursor.moveToFirst();
                      contactNumber = cursor.getString(phoneIdx);
                      contactName = cursor.getString(nameIdx);
                      processContact();
                  }
                  else
                      Toast.makeText(getApplicationContext(), resources.getString(R.string.number_not_associated), Toast.LENGTH_LONG).show();
                  // The dialog reads only the numbers array built above, not the cursor being
                  // closed here.
                  cursor.close();
	        	  break;
	          }
	        }
	}
	
	//add contact to the list of people to save their sms/MMS
	private void processContact(){
		AsyncTask<String, Integer, String> asyn = new AsyncTask<String, Integer, String>(){
			
			DatabaseConnector dbConnector = new DatabaseConnector(ContactsToReadSms.this);
			String saveInfo = "";
			boolean contactAlreadyAdded = false;

			@Override
			protected String doInBackground(String... params) {
				
				dbConnector.open();
				// A number already in the save table only produces a message, and the list is left
				// as it is.
				Cursor cursor = dbConnector.getContactToSaveRecByNumberSms(contactNumber);
			
				if(cursor.getCount() > 0){
					
					saveInfo = resources.getString(R.string.contact_already_added);
					contactAlreadyAdded = true;
				}
				else{
					cursor.close();
					cursor = dbConnector.getContactToIgnoreRecByNumberSms(contactNumber);
					if(cursor.getCount() > 0){
						
						// A number on the ignore list is moved to the save list instead of being
						// inserted twice.
						dbConnector.updateIgnoreToSaveSms(contactNumber);
						saveInfo = resources.getString(R.string.contact_ignore_toRecord);
					}
					else{
						// A number in neither table is inserted as a new "save" row under the
						// picked name.
						dbConnector.insertContactToSaveOrIgnoreSms(contactName, contactNumber, "save");
						
						saveInfo = resources.getString(R.string.contact_added);
					}
				}
				cursor.close();
				dbConnector.close();
				return saveInfo;
			}
			
			@Override
			protected void onPostExecute(String result){
				super.onPostExecute(result);
				// Both branches show the message; only a new or moved contact is also added to the
				// visible list.
				if(contactAlreadyAdded){
					Toast.makeText(getApplicationContext(), saveInfo, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(getApplicationContext(), saveInfo, Toast.LENGTH_LONG).show();
					// Drops the default-mode placeholder before the first real contact is added.
					if(items.get(0).getItemName().contains(resources.getString(R.string.default_mode))) items.clear();
					if(!clearAll.isEnabled()) clearAll.setEnabled(true);
					// Brackets are stripped only from the copy shown in the list; DatabaseConnector
					// strips them, spaces and dashes from the stored number and from a deleted one.
					contactNumber = contactNumber.replaceAll("\\(", "");
					contactNumber = contactNumber.replaceAll("\\)", "");
					items.add(new Item(ContactsToReadSms.this, contactName, contactNumber));
					lvAdapter.notifyDataSetChanged();
				}
			}
		};
		asyn.execute("");
	}
	
	//to delete a contact from the list of people to read their sms/MMS
	private void deleteContact(final String number, final int itemPosition){
	    // The no-result row of a search has no number and stands for no contact.
	    if(number.equals("")) return;
	    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
	    dialogBuilder.setTitle(resources.getString(R.string.remove_contact));
	    dialogBuilder.setMessage(resources.getString(R.string.wanna_remove_contact));
	    dialogBuilder.setPositiveButton(resources.getString(R.string.remove), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DatabaseConnector dbConnector = new DatabaseConnector(getApplicationContext());
				// Deletes by number from the database, then removes the tapped row by position
				// from the list.
				dbConnector.deleteContactSms(number);
				items.remove(itemPosition);
				// When the last row is removed, the screen restarts so the placeholder row is
				// loaded again.
				if(items.size() == 0){	
					Toast.makeText(getApplicationContext(), resources.getString(R.string.contact_removed), Toast.LENGTH_LONG).show();
					Intent in = new Intent(ContactsToReadSms.this, ContactsToReadSms.class);
			    	startActivity(in);
			    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					finish();
				}
				else{
					Toast.makeText(getApplicationContext(), resources.getString(R.string.contact_removed), Toast.LENGTH_LONG).show();
					lvAdapter.notifyDataSetChanged();
				}
			}
	    	
	    });
	    dialogBuilder.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
	    	
	    });
	    // Nothing is removed until the user confirms.
	    dialogBuilder.show();
	}
}
