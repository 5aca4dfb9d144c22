/*
 * Lets the user edit one of four spoken prefix texts (notification, toast, incoming call or SMS),
 * chosen by which intent extra started the screen. loadMsg reads the extra once in onCreate, sets
 * at most one of the four type flags and shows the stored prefix, or a string-resource default, as
 * the field's hint. saveMessage and the reset branch of onClick then use that same flag to pick
 * the preference key they write. A banner and an interstitial ad are requested on creation, and
 * the interstitial is shown on resume and on Back once it has loaded.
 */
package com.belrevex.callersmsapptalker;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class ManageMessages extends Activity implements
android.view.View.OnClickListener{

	TextView title;
	EditText message;
	Button ok, cancel;
	
	TextView reset;
	/**
	 * Only loadMsg sets these, and at most one of them; saveMessage and reset test them in the
	 * order noti, toast, phone, sms to choose the preference key.
	 */
	boolean isANoti;
	boolean isAToast;
	boolean isAPhone;
	boolean isAnSms;

	Resources r;
	private InterstitialAd interstitial;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, so it comes ahead of the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		r = getResources();
		
		
		setContentView(R.layout.manage_messages);
		
		//Ads
				AdView adView1 = (AdView) this.findViewById(R.id.ad);
						AdRequest adRequest = new AdRequest.Builder().build();
						adView1.loadAd(adRequest);
						
				interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				AdRequest adRequest2 = new AdRequest.Builder().build();

				// Send AdRequest to load the interstitial.
				interstitial.loadAd(adRequest2);
				

		
		title = (TextView) findViewById(R.id.title);
		
		message = (EditText) findViewById(R.id.message);
		
		// Enter on key-down saves just like the OK button; returning false in both branches leaves
		// the key to the EditText's normal handling.
		message.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // If the event is a key-down event on the "enter" button
		        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
		          saveMessage(message.getText().toString());
		        return false;
		        }
		        return false;
		    }
		});
		
		
		// loadMsg writes into title and message, so it must run after both are bound.
		loadMsg();
		
		ok = (Button) findViewById(R.id.ok);
		cancel = (Button) findViewById(R.id.cancel);
		
		reset = (TextView) findViewById(R.id.reset);
		
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		reset.setOnClickListener(this);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Keep-screen-on defaults to true when the user has never set the preference.
		if(prefs.getBoolean("prefKeepScreenOn", true)) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		}
	}
	
	// Method to display the interstitial ad
		private void displayInterstitial() {
			// If the interstitial ad is loaded, lets show it
			if (interstitial != null) {
				// The ad loads asynchronously after onCreate, so show() is called only once
				// loading has finished; before that nothing appears.
				if (interstitial.isLoaded()) {
					interstitial.show();
					
				}
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			// Runs on every resume, so once loaded the interstitial appears whenever the screen
			// returns to the foreground.
			displayInterstitial();
		}
		
		
	
	/**
	 * Writes msg under the key of the active type, commits, confirms with a toast and closes the
	 * screen. An empty string does nothing at all: pressing OK while only the hint shows the
	 * current prefix leaves the stored value unchanged and keeps the screen open.
	 */
	private void saveMessage(String msg) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editPref;
		if(msg.length()==0) {
			
		} else {
			
			editPref = prefs.edit();	
			
			if(isANoti) {
			
				editPref.putString("prefNotiPrefix", msg);	
			} else if (isAToast) {
				
				editPref.putString("prefToastPrefix",msg);
			} else if (isAPhone) {
				
				
				editPref.putString("prefPhonePrefix", msg);
			} else if (isAnSms) {
				
				editPref.putString("prefMsgPrefix",msg);
			}
			// commit writes synchronously, so the value is stored before finish ends the activity.
			editPref.commit();
			
			Toast.makeText(getApplicationContext(), r.getString(R.string.saved), Toast.LENGTH_SHORT).show();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.ok) {
			saveMessage(message.getText().toString());
		} else if(v.getId() == R.id.cancel) {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			finish();
		} else if(v.getId() == R.id.reset) {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editPref;
			// Stays empty if no type flag is set, in which case no key is written.
			String token="";
			editPref = prefs.edit();	
			
			if(isANoti) {
				 token = r.getString(R.string.new_noti);
				editPref.putString("prefNotiPrefix", token);	
			} else if (isAToast) {
				 token = r.getString(R.string.new_toast);
				editPref.putString("prefToastPrefix", token);
			} else if (isAPhone) {
				 token = r.getString(R.string.is_calling);
				
				editPref.putString("prefPhonePrefix", token);
			} else if (isAnSms) {
				 token = r.getString(R.string.you_have_a_message);
				editPref.putString("prefMsgPrefix",token);
			}
			// The hint always shows the restored default; typed text is replaced only when the
			// field is non-empty, so an empty field keeps showing the hint.
			message.setHint(token);
			if(!message.getText().toString().equals("")) {
				message.setText(token);
			}
			editPref.commit();
			
			// Unlike saveMessage, reset leaves the screen open.
			Toast.makeText(getApplicationContext(), r.getString(R.string.saved)
					, Toast.LENGTH_SHORT).show();
		}
		
		
	}
	
	/**
	 * Picks the message type from the first matching intent extra (noti, then toast, phone, msg);
	 * only the extra's presence matters, not its value. The current prefix goes into the hint
	 * rather than the text, falling back to the same string resource the reset button restores.
	 */
	private void loadMsg() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		if(getIntent().hasExtra("noti")) {
			// reading noti prefix
			
			isANoti = true;
			
			title.setText(r.getString(R.string.set_noti_msg));
			message.setHint(prefs.getString("prefNotiPrefix", r.getString(R.string.new_noti)));
			
		} else if (getIntent().hasExtra("toast")) {
			
			isAToast = true;
			title.setText(r.getString(R.string.set_toast_msg));
			message.setHint(prefs.getString("prefToastPrefix", r.getString(R.string.new_toast)));
			
		} else if (getIntent().hasExtra("phone")) {
			
			isAPhone = true;
			
			title.setText(r.getString(R.string.set_call_msg));
			message.setHint(prefs.getString("prefPhonePrefix", r.getString(R.string.is_calling)));
		} else if (getIntent().hasExtra("msg")) {
			
			isAnSms = true;
			title.setText(r.getString(R.string.set_sms_msg));
			
			message.setHint(prefs.getString("prefMsgPrefix", r.getString(R.string.you_have_a_message)));
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back shows the interstitial if it has loaded, then finishes with the slide animation.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        displayInterstitial();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
