/*
 * Lets the user set one of four stored volume levels (call, SMS, app notification or app toast)
 * with a seek bar scaled to the device's music-stream maximum. onCreate maps the intent extra to a
 * preference key kept in pref, which the seek bar listener and the reset handler both write to.
 * Every progress change is committed at once with a toast, and reset writes the maximum and moves
 * the bar there. The screen runs fullscreen, requests a banner and an interstitial ad, and shows
 * the interstitial on resume and on Back once it has loaded.
 */
package com.belrevex.callersmsapptalker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class ManageVolume extends Activity implements View.OnClickListener{

	SeekBar seekBar;
	
	/**
	 * Key of the chosen volume, set once in onCreate from the first matching extra (phone, msg,
	 * noti, toast) and used by every write.
	 */
	String pref;
	TextView reset;
	
	/**
	 * Music-stream maximum; it is the seek bar's range, the default when nothing is stored, and
	 * the value reset restores.
	 */
	int maximumVolume;
	private InterstitialAd interstitial;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window flags and features are applied before the content view is set, so they take
		// effect on the window from the start.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.manage_volume);
		AdView adView1 = (AdView) this.findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView1.loadAd(adRequest);
				
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest2 = new AdRequest.Builder().build();

			// Send AdRequest to load the interstitial.
		interstitial.loadAd(adRequest2);
		TextView title = (TextView) findViewById(R.id.title);
		
		
		reset = (TextView) findViewById(R.id.reset);
		reset.setOnClickListener(this);
		Intent intent = getIntent();
			
		if(intent.hasExtra("phone")) {
			pref="prefPhoneVolume";
			title.setText(getResources().getString(R.string.volume_phone));
		} else if (intent.hasExtra("msg")) {
			pref="prefSmsVolume";
			title.setText(getResources().getString(R.string.volume_sms));
		} else if (intent.hasExtra("noti")) {
			pref="prefAppNotiVolume";
			title.setText(getResources().getString(R.string.volume_app_noti));
		} else if (intent.hasExtra("toast")) {
			pref="prefAppToastVolume";
			title.setText(getResources().getString(R.string.volume_app_toast));
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		seekBar = (SeekBar) findViewById(R.id.seek_bar);
		
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			maximumVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
		
		// The maximum is set before the progress so a stored level is not clamped to the seek
		// bar's earlier range.
		seekBar.setMax(maximumVolume);
		
		// With no stored level the bar starts at the maximum, matching what reset writes; on a
		// stream whose maximum is 15, a first visit shows 15.
		seekBar.setProgress(prefs.getInt(pref, maximumVolume));
		
		// Attached after setProgress, so the initial position is neither written back nor toasted.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editPref = prefs.edit();
				editPref.putInt(pref, progress);
				editPref.commit();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
		
		if(prefs.getBoolean("prefKeepScreenOn", true)) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		}
	}
	
	// Method to display the interstitial ad
		private void displayInterstitial() {
			// If the interstitial ad is loaded, lets show it
			if (interstitial != null) {
				if (interstitial.isLoaded()) {
					interstitial.show();
					
				}
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			displayInterstitial();
		}
		
		@Override
		public void onPause() {
			super.onPause();
			
		}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        displayInterstitial();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onClick(View v) {
		// Compared by reference, since reset is the only view registered with this listener.
		if(v==reset) {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
				SharedPreferences.Editor editPref = prefs.edit();
	
				// Stores the maximum first; moving the bar afterwards triggers onProgressChanged
				// only if the level was below the maximum.
				editPref.putInt(pref, maximumVolume);
				editPref.commit();
				seekBar.setProgress(maximumVolume);
				
				
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved)
						, Toast.LENGTH_SHORT).show();
		}
	}
	
	
}
