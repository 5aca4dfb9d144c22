/*
 * Screen for choosing how many times, from one to five, an announcement is repeated for one of
 * four modes, picked by which extra the launching intent carries. onCreate sets the mode flag,
 * reads that mode's stored count into position and checks the matching box. onClick makes the five
 * boxes act as a single choice and saves at once through savePref. The cancel view saves and
 * returns RESULT_OK, and the back key returns RESULT_OK. An interstitial ad is loaded in onCreate
 * and shown on resume and on back once ready.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class SpeechRepeat extends Activity implements OnClickListener{

	/**
	 * At most one flag is set, by the first extra found in the order phone, sms, appNoti,
	 * appToast; with none of them all stay false, no preference is read, position stays 0 and
	 * savePref writes nothing.
	 */
	boolean phone, sms, appNoti, appToast ;
	 Resources r;
	 TextView cancel;
	 Intent intent;
	 
	 CheckBox oneChkBox, twoChkBox, threeChkBox, fourChkBox, fiveChkBox;
	 /**
	  * Chosen repeat count, 1 to 5, shared by onCreate, onClick and savePref.
	  */
	 int position;
	 SharedPreferences.Editor editor;
	 private InterstitialAd interstitial;

	@Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// Has to run before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		 super.onCreate(savedInstanceState);
	        r = getResources();
	      
	        setContentView(R.layout.speech_repetition);

			AdView adView1 = (AdView) this.findViewById(R.id.ad);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView1.loadAd(adRequest);
			
			// Loaded once per creation; it is shown later by displayInterstitial only after
			// loading completes.
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adRequest = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);
			
			
	        TextView title = (TextView) findViewById(R.id.title);
	        Intent intent = getIntent();
	        if(intent.hasExtra("phone")){
	         	phone=true;
	         	title.setText(r.getString(R.string.repeat_incoming_calls));
	        }
	        else if(intent.hasExtra("sms")){
	        	title.setText(r.getString(R.string.repeat_spoken_messages));
	           sms=true;
	        }
	        else if(intent.hasExtra("appNoti")){
	        	title.setText(r.getString(R.string.repeat_apps_noti));
	           appNoti=true;
	        }
	        else if(intent.hasExtra("appToast")){
	        	title.setText(r.getString(R.string.repeat_apps_toast));
              appToast=true;
	        }
	        
	        oneChkBox = (CheckBox) findViewById(R.id.oneChkBox);
	        twoChkBox = (CheckBox) findViewById(R.id.twoChkBox);
	        threeChkBox = (CheckBox) findViewById(R.id.threeChkBox);
	        fourChkBox = (CheckBox) findViewById(R.id.fourChkBox);
	        fiveChkBox = (CheckBox) findViewById(R.id.fiveChkBox);
	        oneChkBox.setOnClickListener(this);
	        twoChkBox.setOnClickListener(this);
	        threeChkBox.setOnClickListener(this);
	        fourChkBox.setOnClickListener(this);
	        fiveChkBox.setOnClickListener(this);
	        
	        cancel = (TextView) findViewById(R.id.cancel_sort);
	        // Saves the current position before finishing, so this view closes the screen while
	        // keeping the choice.
	        cancel.setOnClickListener(new OnClickListener() {
	        	public void onClick(View v) {
	       		 
	        		  savePref();
	        		  setResult(RESULT_OK);
	  	              finish();
	        	}
	       });
	        
	        //get preferences
	        SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
	        // Defaults when nothing is stored are 2 for calls and 1 for the other modes, so on a
	        // first open from the sms screen the first box is checked.
	        if(phone)
	        	position= prefs.getInt("prefPhoneRepeatTimes", 2);
	        else if (sms)
	        	position= prefs.getInt("prefSmsRepeatTimes", 1);
	        else if (appNoti)
	        	position= prefs.getInt("prefAppNotiRepeatTimes", 1);
	        else if (appToast)
	        	position= prefs.getInt("prefAppToastRepeatTimes", 1);
	        
	        
	        // A stored value outside 1 to 5 leaves every box unchecked.
	        switch(position){
	        case 1:
	           oneChkBox.setChecked(true);
	           break;
	        case 2:
		       twoChkBox.setChecked(true);
		       break; 
	        case 3:
			   threeChkBox.setChecked(true);
			   break;
	        case 4:
			   fourChkBox.setChecked(true);
			   break;
	        case 5:
			   fiveChkBox.setChecked(true);
			   break;
	        }	   
			// Keeps the display on while this screen is shown unless the user turned the setting
			// off; it is on when never set.
			if(prefs.getBoolean("prefKeepScreenOn", true))
		    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        
		}
	
	// Stores the chosen repeat count under the key of the current mode
	private void savePref(){
		
	    // Writes under the key of whichever mode flag onCreate set, and commit stores the value
	    // synchronously before returning.
	    SharedPreferences.Editor editor = PreferenceManager
	    		.getDefaultSharedPreferences(getApplicationContext()).edit();
	    if(phone)
	    	editor.putInt("prefPhoneRepeatTimes", position);
	    else if (sms)
	    	editor.putInt("prefSmsRepeatTimes", position);
	    else if (appNoti)
        	editor.putInt("prefAppNotiRepeatTimes", position);
        else if (appToast)
        	editor.putInt("prefAppToastRepeatTimes", position);
	    editor.commit();
	}
	
	@Override
	public void onClick(View v) {
		// Each case records its count and unchecks the other four boxes so only one stays
		// selected.
		switch(v.getId()){
		 case R.id.oneChkBox:
			 position=1;
			 twoChkBox.setChecked(false);
			 threeChkBox.setChecked(false);
	         fourChkBox.setChecked(false);
	         fiveChkBox.setChecked(false);
			 break;
		case R.id.twoChkBox:
			 position=2;
			 oneChkBox.setChecked(false);
			 threeChkBox.setChecked(false);
	         fourChkBox.setChecked(false);
	         fiveChkBox.setChecked(false);
			 break;
		case R.id.threeChkBox:
			position=3;
			oneChkBox.setChecked(false);
			 twoChkBox.setChecked(false);
			 fourChkBox.setChecked(false);
	         fiveChkBox.setChecked(false);
			 break;
		case R.id.fourChkBox:
			 position=4;
			 oneChkBox.setChecked(false);
			 twoChkBox.setChecked(false);
			 threeChkBox.setChecked(false);
	         fiveChkBox.setChecked(false);

			 break;
		case R.id.fiveChkBox:
			 position=5;
			 oneChkBox.setChecked(false);
			 twoChkBox.setChecked(false);
			 threeChkBox.setChecked(false);
	         fourChkBox.setChecked(false);
			 break;
	}
		// Saving on every click means the choice persists even when the screen is left with the
		// back key, which does not save.
		savePref();
}
	private void displayInterstitial() {
	    // isLoaded is false until the ad finishes loading, so calls made before that show nothing.
	    if (interstitial != null && interstitial.isLoaded()) {
		    	interstitial.show();
		    }
	}
	@Override
	     protected void onResume() {
			super.onResume();
	       
			// Also runs right after onCreate, when the interstitial has usually not loaded yet.
			displayInterstitial();
	 }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result is set before finishing so the caller receives RESULT_OK; the key event is
		// then still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            
			setResult(RESULT_OK);
			displayInterstitial();
			finish();
			
		}
		return super.onKeyDown(keyCode, event);
	}
	}
