/*
 * A settings screen that edits either the speech rate or the pitch with a seek bar; the presence
 * of the "setSpeechRate" extra chooses which. It loads the saved value from default shared
 * preferences and maps seek bar progress to tenths. Each change is previewed through the shared
 * TTS instance. OK saves the value, reset stores 1.0, and destroying the screen shuts the engine
 * down.
 */
package com.belrevex.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belrevex.callersmsapptalker.R;

public class TtsRatePrefs extends Activity implements View.OnClickListener {

	SeekBar seekBar;
	Button ok, cancel;
	ImageButton reset;
	TextView title;
	/**
	 * Holds whichever value is being edited, rate or pitch, always progress divided by 10.
	 */
	double currentRate;
	boolean setSpeechRate;
	private TTS myTts;
	 
	@Override
		public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, which is why this precedes it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tts_rate_prefs);
		AdView adView1 = (AdView) findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView1.loadAd(adRequest);
	    ok = (Button) findViewById(R.id.ok) ;
		cancel = (Button) findViewById(R.id.cancel) ;
		reset = (ImageButton) findViewById(R.id.reset) ;
		title = (TextView) findViewById(R.id.title);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		reset.setOnClickListener(this);
		// Only the presence of the extra matters; its value is never read.
		if (getIntent().hasExtra("setSpeechRate"))
		{
			setSpeechRate = true;
			
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		float speechRate = settings.getFloat("prefSpeechRate", 1.0f);
		float pitchRate = settings.getFloat("prefPitchRate", 1.0f);
		// If the singleton already exists, these saved values are only stored for its next onInit.
		myTts = TTS.getInstance(this, speechRate, pitchRate);
		
		if (setSpeechRate) {
			currentRate = settings.getFloat("prefSpeechRate", 1.0f);
			title.setText("Set Speech Rate");
		} else  {
			title.setText("Set Speech Pitch");
			currentRate = settings.getFloat("prefPitchRate", 1.0f);
		}
		seekBar = (SeekBar) findViewById(R.id.seek_bar);
		// Progress is tenths of the value: 1.5 becomes 15, and the int cast truncates 1.25 to 12.
		// This runs before the listener is attached, so opening the screen plays no preview.
		seekBar.setProgress((int)(currentRate * 10));
		seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

					public void onStartTrackingTouch(SeekBar seekBar) {
		            }

					public void onStopTrackingTouch(SeekBar seekBar) {
		            }

					public void onProgressChanged(SeekBar seekBar,
		                    int progress, boolean fromUser) {
						// Progress 7 gives 0.7, which is applied to the engine and previewed
						// immediately, flushing any earlier preview.
						currentRate = (double)progress/10;
						if (myTts != null) {
							if (setSpeechRate) myTts.setSpeechRate((float)currentRate);
							else myTts.setPitch((float)currentRate);
							myTts.speak("The quick brown fox jumps over the lazy dog");
						}
		            }

		       
        });

		if (settings.getBoolean("prefKeepScreenOn", true))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Shutting down clears the singleton, so the next caller of getInstance starts a new
		// engine with the saved settings.
		myTts.shutdown();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
			myTts.stop();
		
	}
	
	@Override
	public void onClick(View v) {
		// OK saves but leaves the screen open; cancel closes without saving, although the engine
		// keeps the previewed value until it is shut down.
		if (v==ok) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editPref = settings.edit() ;
			if (setSpeechRate) {
				editPref.putFloat("prefSpeechRate", (float)currentRate);
			} else  {
				editPref.putFloat("prefPitchRate", (float)currentRate);
			}
			editPref.commit() ;
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
		}
			else if  (v==cancel) {
				finish();
			}
			else if (v == reset ) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editPref = settings.edit() ;
				if (setSpeechRate)
					editPref.putFloat("prefSpeechRate", 1.0f);
				else 
					editPref.putFloat("prefPitchRate", 1.0f);
				editPref.commit() ;
				// When progress changes, this fires onProgressChanged, which sets currentRate to
				// 1.0 and plays the preview at the default value.
				seekBar.setProgress(10);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
			}
	}
	
}
