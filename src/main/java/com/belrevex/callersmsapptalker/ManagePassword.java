/*
 * Sets a new app password or changes the existing one, depending on whether the changePass extra
 * is present. onCreate loads the stored password into userPassword, and in change mode it reveals
 * a third field and rewrites the three hints to old password, new password and confirmation. On
 * OK, onClick validates the fields in a fixed order and stops at the first failure with a toast;
 * on success it commits the new value under prefUserPass and closes. A banner and an interstitial
 * are requested on creation, and the interstitial is shown only on Back.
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
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class ManagePassword extends Activity implements View.OnClickListener{

	EditText password;
	EditText confirmPassword;
	EditText confirmNewPassword;
	
	Button ok, cancel;
	boolean changePassword; // if to initiate changing password
	/**
	 * Compared against the old-password field in change mode only; set mode never reads it.
	 */
	String userPassword; // user password
	Resources r;
	private InterstitialAd interstitial;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		r = getResources();
		
				
		setContentView(R.layout.manage_password);
		
		AdView adView1 = (AdView) this.findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView1.loadAd(adRequest);
				
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest2 = new AdRequest.Builder().build();

			// Send AdRequest to load the interstitial.
		interstitial.loadAd(adRequest2);
		
		// Only reads preferences, so it can run before the views are bound.
		loadOldPassword();
		
		password = (EditText) findViewById(R.id.password);
		confirmPassword = (EditText) findViewById(R.id.confirm_password);
		confirmNewPassword = (EditText) findViewById(R.id.confirm_new_password);
		
		ok = (Button) findViewById(R.id.ok);
		cancel = (Button) findViewById(R.id.cancel);
		
		// Clicks on these fields reach onClick but match neither ok nor cancel, so they do
		// nothing.
		confirmPassword.setOnClickListener(this);
		confirmNewPassword.setOnClickListener(this);
		
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs.getBoolean("prefKeepScreenOn", true)) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		}
		
		// In change mode the fields shift meaning: password holds the old password,
		// confirmPassword the new one and confirmNewPassword its repeat. In set mode only password
		// and confirmPassword are read.
		if(getIntent().hasExtra("changePass")) {
			changePassword = true;
			
			confirmNewPassword.setVisibility(View.VISIBLE);
			
			password.setHint(getResources().getString(R.string.enter_old_pass));
			confirmPassword.setHint(getResources().getString(R.string.enter_new_password));
			confirmNewPassword.setHint(getResources().getString(R.string.confirm_new_password));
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

		/**
		 * No interstitial is shown here, so it can appear only through the Back key.
		 */
		@Override
		protected void onResume() {
			super.onResume();
		}
	
	@Override
	public void onClick(View v) {
		
		if(v.getId()==R.id.ok) {
			
			String tPass = password.getText().toString();
			String tConfirmPass = confirmPassword.getText().toString();
			String tConfirmNewPass = confirmNewPassword.getText().toString();
			
			// The first failing check wins: old password of at least four characters, equal to
			// userPassword, new password of at least four, and new equal to its repeat. For
			// example, a correct old password with new "xyz" is rejected for length before the
			// match is tested.
			if(changePassword) {
				if(tPass.length()<=3) {
				
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.pass_length_short), Toast.LENGTH_LONG).show();
				} else if(!tPass.equals(userPassword)) {
					
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.old_pass_wrong), Toast.LENGTH_LONG).show();
				} else if(tConfirmPass.length()<=3) {
					
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.pass_length_short), Toast.LENGTH_LONG).show();
				} else if(!tConfirmPass.equals(tConfirmNewPass)) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.pass_dont_match), Toast.LENGTH_LONG).show();
				} else {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editPref = prefs.edit();
					
					// Only the password is rewritten; prefSetPass keeps whatever value it had.
					editPref.putString("prefUserPass", tConfirmPass);
					
					editPref.commit();
					
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.success_pass_changed), Toast.LENGTH_LONG).show();
					
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					finish();
				}
			} else {
				
				// Set mode needs at least four characters and a matching confirmation: "1234"
				// twice passes, while "123" is rejected as too short whether or not it matches.
				if(tPass.length()<=3) {
					
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.pass_length_short), Toast.LENGTH_LONG).show();
				} else if(!tPass.equals(tConfirmPass)) {
					
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.pass_dont_match), Toast.LENGTH_LONG).show();
				} else {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editPref = prefs.edit();
					
					editPref.putString("prefUserPass", tPass);
					// Also records that a password has now been set.
					editPref.putBoolean("prefSetPass", true);
					editPref.commit();
					
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.success_pass_set), Toast.LENGTH_LONG).show();
					
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					finish();
				}
			}
		} else if(v.getId() == R.id.cancel) {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			finish();
		}
	}
	
	private void loadOldPassword() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Falls back to a fixed default when no password has been stored yet.
		userPassword = prefs.getString("prefUserPass","0432");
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
