package com.belrevex.callersmsapptalker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Start and home screen. While the app is locked it hands over to UnlockApp, which opens this
 * screen again with the "unlocked" extra.
 */
public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the presence of the "unlocked" extra is checked. The lock defaults to off when
		// never set.
		if (prefs.getBoolean("prefLockApp", false) && !getIntent().hasExtra("unlocked")) {
			startActivity(new Intent(this, UnlockApp.class));
			// Finishing keeps this locked screen out of the back stack, so Back from UnlockApp
			// cannot reveal it.
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		AdView adView = (AdView) findViewById(R.id.ad);
		adView.loadAd(new AdRequest.Builder().build());

		// The settings screen's Back starts a new MainActivity, so this one finishes.
		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, Preferences.class));
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				finish();
			}
		});

		// Keeping the screen on defaults to on when the preference was never written.
		if (prefs.getBoolean("prefKeepScreenOn", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
