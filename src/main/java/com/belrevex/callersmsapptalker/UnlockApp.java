/*
 * Gates entry to MainActivity behind a password kept in the default shared preferences. onCreate
 * loads a banner and an interstitial ad, reads the saved password into userPassword, and routes
 * both Enter in the password field and the OK button to authenticate(). Cancel and Back close the
 * screen. authenticate() rejects entries of three characters or fewer, then compares the entry
 * with userPassword; on a match it starts MainActivity and finishes. The interstitial is shown on
 * each resume and on Back, but only once it has finished loading.
 */
package com.belrevex.callersmsapptalker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class UnlockApp extends Activity implements View.OnClickListener {
	
	/**
	 * Set by loadOldPassword during onCreate; authenticate compares entries to it with equals, so
	 * a match must be exact and case-sensitive.
	 */
	String userPassword;
	boolean changePassword;
	EditText password;
	Button ok, cancel;
	Resources r;
	 private InterstitialAd interstitial;


	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, or Android throws; here it runs
		// even before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		r = getResources();

		setContentView(R.layout.unlock_app);
		
		final AdView adView1 = (AdView)this.findViewById(R.id.ad);
	    final AdRequest adRequest = new AdRequest.Builder().build();
	    adView1.loadAd(adRequest);
	    
	    // Create the interstitial.
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

	    // Create ad request.
	    final AdRequest adRequest2 = new AdRequest.Builder().build();

	    // Begin loading your interstitial.
	    interstitial.loadAd(adRequest2);
	
		// Runs before any listener is attached, so userPassword is already set by the time
		// authenticate can be reached.
		loadOldPassword();
		password = (EditText) findViewById(R.id.password);
		password.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View arg0, int keyCode, KeyEvent event) {
		    	switch(keyCode){
            	case KeyEvent.KEYCODE_ENTER:
            	{
            		if (event.getAction() == KeyEvent.ACTION_DOWN) authenticate();
            		
       
            	}
		    }
			// Returning false lets the EditText still handle Enter; onKey fires for both key down
			// and key up, and authenticate() runs on key down only.
			return false;
		    }
		});
		
		
		
		ok = (Button) findViewById(R.id.ok);
		cancel = (Button) findViewById(R.id.cancel);
		
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Defaults to true when the preference was never saved, so the screen stays on unless the
		// user turned this off.
		boolean keepOnOff = prefs.getBoolean("prefKeepScreenOn", true);
		if (keepOnOff) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	  private void displayInterstitial() {
		    // isLoaded keeps show() from running before the ad arrives; a call made before then
		    // shows nothing and is not retried.
		    if (interstitial != null && interstitial.isLoaded()) {
		      interstitial.show();
		    }
		  }

		  @Override
		  protected void onResume() {
		    super.onResume();

		    // onResume also runs right after the first onCreate, while the interstitial request
		    // may still be pending, so that first attempt can show nothing.
		    displayInterstitial();
		  }
		         
	private void authenticate() {
		
		   String passwordS = password.getText().toString();
	       
       
	        // The length check runs before the comparison, so an entry of up to three characters
	        // gets the too-short message even if it equals the stored value; "abc" stops here,
	        // while "abcd" goes on to be compared.
	        if(passwordS.length() <= 3 ){
	        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.pass_length_short),
					Toast.LENGTH_LONG).show();
	        	
	        }
	        
	        else if(!passwordS.equals(userPassword)){
	        		Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrong_password),
					Toast.LENGTH_SHORT).show();
	        	
	        }
	        
	        else {
	        	Intent mainIntent = new Intent(UnlockApp.this, MainActivity.class);
	        	// The extra's value is an empty string, so only the presence of the key carries
	        	// meaning.
	        	mainIntent.putExtra("unlocked", "");
	        	
	        	
	        	startActivity(mainIntent);
	        	overridePendingTransition(  R.anim.slide_in_right, R.anim.slide_out_left);
	        	
	    		// Finishing removes the lock screen from the back stack, so Back from MainActivity
	    		// does not return to it.
	    		finish();
	        	
	        	
	        	
	        }
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
				
			
			authenticate();

		} else if (v.getId() == R.id.cancel) {

			finish();

		}

	}

	private void loadOldPassword() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(UnlockApp.this);
		// Falls back to a built-in default when no password has been saved, so the lock works
		// before the user sets one.
		userPassword = prefs.getString("prefUserPass", "0432");
	
	}
	
	 @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Back shows the interstitial if it is loaded and finishes the activity, and the event is
         // still passed to super afterwards.
         if (keyCode == KeyEvent.KEYCODE_BACK) {
        	
        		displayInterstitial();
             	finish();
             
         	}
         	
         	
         
         return super.onKeyDown(keyCode, event);
	 }
	 
}
