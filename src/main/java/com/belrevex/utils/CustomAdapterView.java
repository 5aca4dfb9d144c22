/*
 * Builds one list row in code for an Item: a photo on the left and a vertical panel with the name
 * and the number. The row appears at once with an empty image. checkAndSetContactPhoto then runs
 * an AsyncTask that scans every phone number in the contacts and normalizes it. When a number
 * appears inside the item's name or number, the task looks up that contact and decodes its photo.
 * onPostExecute sets the image if one was found.
 */
package com.belrevex.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrevex.callersmsapptalker.ContactsToIgnoreRec;
import com.belrevex.callersmsapptalker.ContactsToSaveRec;

import java.io.IOException;
import java.io.InputStream;

public class CustomAdapterView extends LinearLayout
{

    ImageView ivLogo;
    /**
     * Holds the row's photo task; each constructed row starts its own task.
     */
    AsyncTask<String, Void, Bitmap> contactPhotoTask;

    public CustomAdapterView(final Context context, Item item, String imgPath)
    {

	    super(context);

       
	    setOrientation(HORIZONTAL);
	    // The bottom padding of 19 px separates consecutive rows.
	    setPadding(0,0,0,19);
	
	    LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.WRAP_CONTENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT);
	    logoParams.setMargins(10, 15, 10, 0);
	
	    ImageView ivLogo = new ImageView(context);
	   
	    // The task finishes later on the UI thread, so the photo can appear after the row is
	    // already laid out.
	    checkAndSetContactPhoto(context, item, ivLogo);
	    
	    
	   
	    
	   
	    addView(ivLogo, logoParams);
	
	    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
	    	    LinearLayout.LayoutParams.MATCH_PARENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT);
	    textParams.setMargins(0, 15, 0, 15);
	
	    LinearLayout textPanel = new LinearLayout(context);
	    textPanel.setOrientation(VERTICAL);
	    textPanel.setGravity(Gravity.BOTTOM);
	    
	    TextView textName = new TextView(context);
	    textName.setTextSize(18.0f);
	    textName.setTextColor(Color.parseColor("#525252"));
	    textName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	    textName.setText(item.getItemName());
	    textPanel.addView(textName); 
	
	    TextView textNo = new TextView(context);
	    textNo.setTextSize(16.0f);
	    textNo.setTextColor(Color.BLACK);
	    
	    try {
            // An empty number hides the second line entirely (GONE takes no space). If the check
            // throws, the catch still sets the text instead of hiding the line.
            if (item.getItemNo().equals("")) {
                textNo.setVisibility( View.GONE );
            } else {  
                textNo.setText(item.getItemNo());
           	 }
	    } catch (Exception ex) {        
	    		    textNo.setText(item.getItemNo());
	    }
	    
	    
	        
	    textPanel.addView(textNo);
	    
	    addView(textPanel, textParams);
	  
    }

	private void checkAndSetContactPhoto(final Context context,
			final Item item, final ImageView photoView) {

		contactPhotoTask = new AsyncTask<String, Void, Bitmap>() {
			Bitmap bitmap = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			private String[] projection = new String[] { Phone.NUMBER };
			String contactNumber = "";

			@Override
			protected Bitmap doInBackground(String... params) {

				// Queries every phone row in the contacts, so the work per row grows with the size
				// of the address book.
				Cursor phoneCursor = context.getContentResolver().query(
						Phone.CONTENT_URI, projection, null, null, null);

				while (phoneCursor.moveToNext()) {
					contactNumber = phoneCursor.getString(phoneCursor
							.getColumnIndex(Phone.NUMBER));
					// Whitespace and hyphens are removed, so "555 123-4567" becomes "5551234567".
					contactNumber = contactNumber.replaceAll("\\s+", "");
					contactNumber = contactNumber.replaceAll("-", "");
					
					
					try {
						
					    // Parentheses are stripped only when the context is one of those two
					    // activities; elsewhere "(555)1234567" keeps them and only matches item
					    // text that also contains them.
					    if(context.getClass()== ContactsToSaveRec.class || context.getClass()== ContactsToIgnoreRec.class){
					    contactNumber = contactNumber.replaceAll("\\(", "");
					    contactNumber = contactNumber.replaceAll("\\)", "");
					    
					    
					    }
					    
					  
						
						
					}
					
					catch (Exception ex) {

						
					}
						
					
				
					
					
					String itemName = item.getItemName().replaceAll("\\s+", "");
					String itemNo = item.getItemNo().replaceAll("\\s+", "");
					itemName = itemName.replaceAll("-", "");
					itemNo = itemNo.replaceAll("-", "");
					
					
					
					// The "00" prefix lets an international-style contact number match: item
					// "441234" becomes "00441234", which contains the contact number "00441234".
					itemName = "00".concat(itemName);
					itemNo = "00".concat(itemNo);

					// Substring matching needs at least four digits, so "1234" matches the item
					// "0012345678", but a three-digit number never matches.
					if ((itemName.contains(contactNumber) && contactNumber
							.length() >= 4)
							|| (itemNo.contains(contactNumber) && contactNumber
									.length() >= 4)) {

						// PhoneLookup maps the normalized number to a contact id; only the first
						// result row is used.
						Uri uri = Uri.withAppendedPath(
								ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
								Uri.encode(contactNumber));
						String[] projection = new String[] { ContactsContract.PhoneLookup._ID };

						Cursor cursor = context.getContentResolver().query(uri,
								projection, null, null, null);

						if (cursor.moveToFirst()) {

							long contactId = cursor
									.getLong(cursor
											.getColumnIndex(ContactsContract.PhoneLookup._ID));

							Uri contactUri = ContentUris.withAppendedId(
									Contacts.CONTENT_URI, contactId);

							InputStream input = Contacts
									.openContactPhotoInputStream(context
											.getContentResolver(), contactUri);

							BitmapFactory.Options bmOptions = new BitmapFactory.Options();

								// A sample size of 1 decodes the photo at full resolution.
								bmOptions.inSampleSize = 1;

							// Each match with a photo overwrites bitmap, so the last matching
							// contact with a photo wins.
							if (input != null) {
								bitmap = BitmapFactory.decodeStream(input, null,
										bmOptions);
								try { input.close(); } catch (IOException e) { }
							}

						}

						cursor.close();
					}

				}
				phoneCursor.close();

				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				
				// Rows with no matching photo keep an empty ImageView.
				if (bitmap != null) {
					photoView.setImageBitmap(bitmap);
				}

			}

		};
		
		// The single parameter is ignored by doInBackground; the task reads item and context from
		// the enclosing scope.
		contactPhotoTask.execute(new String[] { "" });
		
		
	}
	
   

}
