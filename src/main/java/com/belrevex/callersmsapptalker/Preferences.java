/*
 * Builds the app's settings screen from the settings XML and appends clickable footer rows, a
 * feedback button and a banner ad below the preference list. Most preference clicks dismiss the
 * preference's own dialog and open a dedicated activity instead. Repeat counts are read from the
 * default SharedPreferences, shown as summaries, and re-read in onActivityResult when SpeechRepeat
 * returns RESULT_OK. The apps checkbox is gated on the app's accessibility service being enabled:
 * if it is off, a dialog sends the user to system settings and sets resumeFromAccPrefs, and
 * onResume then opens CustomApps once the service is on. The Back key shows a loaded interstitial,
 * then returns to MainActivity and finishes.
 */
package com.belrevex.callersmsapptalker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.belrevex.utils.TtsRatePrefs;

public class Preferences extends PreferenceActivity {
	CheckBoxPreference appsPref, enableToastPref;
	PreferenceCategory speakCategory;
	Resources r;
	
	 /**
	  * Request codes passed to startActivityForResult; onActivityResult branches on them to decide
	  * which preferences to refresh.
	  */
	 static final int CUSTOM_APPS  = 222; 
	 static final int SPEECH_REPEAT_CODE  = 225; 
	
	 /**
	  * Starting values only; onCreate overwrites all four from SharedPreferences, where the phone
	  * default is 2, not 3.
	  */
	 int phoneRepeat = 3;
	 int smsRepeat = 1;
	 int appNotiRepeat = 1;
	 int appToastRepeat = 1;
	 TextView contactsToSave, contactsToIgnore, contactsToReadSms, contactsToIgnoreSms;
	 EditTextPreference appsNotiRepeatPref, appsToastRepeatPref, smsRepeatPref, phoneRepeatPref;
	 
	 AdSize adSize;
	 /**
	  * Set when the user leaves for the system accessibility settings from displayAccessDialog, so
	  * onResume knows the return trip may need to open CustomApps.
	  */
	 boolean resumeFromAccPrefs;
	 /**
	  * Computed once at the end of onCreate from prefSetPass, but read only later, when the
	  * password preference is clicked.
	  */
	 private boolean changePassword;
	 
	 private InterstitialAd interstitial; 
	    
@Override
public void onCreate(Bundle savedInstanceState) {
    // Window features have to be requested before any content is installed, so this call comes
    // ahead of super.onCreate and addPreferencesFromResource.
    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	super.onCreate(savedInstanceState);
	r = getResources();
	// Every findPreference lookup below depends on the keys in this XML, and the results are cast
	// and used without null checks.
	addPreferencesFromResource(R.xml.settings);
	resumeFromAccPrefs = false;
	
	contactsToSave = new TextView(this);
	contactsToSave.setCompoundDrawablesWithIntrinsicBounds(
	        R.drawable.contacts_to_speak, 0, 0, 0);
	contactsToSave.setText(r.getString(R.string.contacts_record));
	contactsToSave.setTextSize(18.0f);
	contactsToSave.setPadding(10, 10, 10, 20);
	contactsToSave.setTextColor(Color.BLACK);
	contactsToSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Preferences.this,
						ContactsToSaveRec.class));
				
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
		});
	
	contactsToIgnore = new TextView(this);
	contactsToIgnore.setCompoundDrawablesWithIntrinsicBounds(
	        R.drawable.contacts_to_ignore, 0, 0, 0);
	contactsToIgnore.setPadding(10, 10, 10, 20);
	contactsToIgnore.setText(r.getString(R.string.contacts_ignore));
	contactsToIgnore.setTextSize(18.0f);
	contactsToIgnore.setTextColor(Color.BLACK);
	contactsToIgnore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Preferences.this, ContactsToIgnoreRec.class));
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
		});
	
	contactsToIgnore.setPadding(10, 10, 10, 20);
	
	contactsToReadSms = new TextView(this);
	contactsToReadSms.setCompoundDrawablesWithIntrinsicBounds(
	        R.drawable.contacts_sms_to_speak, 0, 0, 0);
	contactsToReadSms.setText(r.getString(R.string.sms_contacts_record));
	contactsToReadSms.setTextSize(18.0f);
	contactsToReadSms.setPadding(10, 10, 10, 20);
	contactsToReadSms.setTextColor(Color.BLACK);
	contactsToReadSms.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Preferences.this, ContactsToReadSms.class));
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
		});
	
	contactsToIgnoreSms = new TextView(this);
	contactsToIgnoreSms.setCompoundDrawablesWithIntrinsicBounds(
	        R.drawable.contacts_sms_to_ignore, 0, 0, 0);
	contactsToIgnoreSms.setText(r.getString(R.string.sms_contacts_ignore));
	contactsToIgnoreSms.setTextSize(18.0f);
	contactsToIgnoreSms.setTextColor(Color.BLACK);
	contactsToIgnoreSms.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Preferences.this, ContactsToIgnoreSms.class));
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
		});
	
	// Unlike the other rows, this one gets its padding after the click listener is attached; it
	// ends up matching the other rows.
	contactsToIgnoreSms.setPadding(10, 10, 10, 20);
	
	
	Button requestFeature = new Button(Preferences.this);
	requestFeature.setCompoundDrawablesWithIntrinsicBounds(
	        R.drawable.request_feature_small, 0, 0, 0);
	requestFeature.setText(r.getString(R.string.request_feature));
	requestFeature.setTextSize(20.0f);
	requestFeature.setPadding(10, 10, 10, 20);
	requestFeature.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Preferences.this, FeedbackChooser.class));
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				}
			});
	
	interstitial = new InterstitialAd(Preferences.this);
	interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

	// Create ad request.
	AdRequest adRequest2 = new AdRequest.Builder().build();
	
	// Begin loading your interstitial.
	interstitial.loadAd(adRequest2);
	
	
		AdView adView = new AdView(Preferences.this);
			adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			
			// pick the ad height according to the screen diagonal in inches
			
			DisplayMetrics dm = getResources().getDisplayMetrics();
	        // Converts the density scale factor back to dots per inch, since Android's baseline
	        // density of 1.0 is 160 dpi.
	        double screenDensityDpi = dm.density * 160;
	        double x = Math.pow(dm.widthPixels/screenDensityDpi,2);
	        double y = Math.pow(dm.heightPixels/screenDensityDpi,2);
	        // Diagonal in inches via Pythagoras. For example, 1080x1920 pixels at density 3 gives
	        // 480 dpi, so 2.25 by 4 inches and a diagonal of about 4.59, which falls to the last
	        // branch.
	        double screenInches = Math.sqrt(x+y);
	        
	        
	        // Screens above 8 inches get a 90-pixel-high full-width banner; every smaller screen
	        // ends up with 80.
	        if (screenInches > 8.0)
	        {
	        	adSize = new AdSize(AdSize.FULL_WIDTH, 90); 
	        }
	        else if (screenInches > 6.0)
	        {
	        	adSize = new AdSize(AdSize.FULL_WIDTH, 80);
	        }
	        
	        
	        else
	        {
	        	adSize = new AdSize(AdSize.FULL_WIDTH, 80); 
	        }
	        
	        

	        
	        
			adView.setAdSize(adSize);
			adView.setPadding(10, 20, 10, 20);
			
			// Initiate a generic request to load it with an ad.
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			
			
			RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			adViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			
			RelativeLayout layout = new RelativeLayout(Preferences.this);

			WindowManager.LayoutParams relativeParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
			layout.setLayoutParams(relativeParams);
			
			
	
	ListView v = getListView();
	
	// Footers appear in the order they are added, so this sequence sets the row order under the
	// preference list, with the ad last.
	v.addFooterView(contactsToSave);
	v.addFooterView(contactsToIgnore);
	v.addFooterView(contactsToReadSms);
	v.addFooterView(contactsToIgnoreSms);
	v.addFooterView(requestFeature);
	v.addFooterView(adView);

	
	final EditTextPreference speechRatePref = (EditTextPreference) findPreference("prefSetSpeechRate");
	speechRatePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The EditTextPreference has already opened its dialog by the time this listener runs,
			// so it is closed here and only the launched activity stays visible.
			speechRatePref.getDialog().dismiss();
			
			Intent intent = new Intent(getApplicationContext(), TtsRatePrefs.class);
			// Both the speech-rate and pitch entries open TtsRatePrefs; this extra is the only
			// difference between the two intents.
			intent.putExtra("setSpeechRate", "");
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			
			
			return true;
		}
	});


	final EditTextPreference pitchRatePref = (EditTextPreference) findPreference("prefSetPitchRate");
	pitchRatePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			pitchRatePref.getDialog().dismiss();
			
			startActivity(new Intent(getApplicationContext(), TtsRatePrefs.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			
			
			return true;
		}
	});
	
	
	
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	// These keys hold the counts that SpeechRepeat writes; onActivityResult re-reads the same keys
	// with the same defaults.
	phoneRepeat = prefs.getInt("prefPhoneRepeatTimes", 2);
	smsRepeat = prefs.getInt("prefSmsRepeatTimes", 1);
	appNotiRepeat = prefs.getInt("prefAppNotiRepeatTimes", 1);
	appToastRepeat = prefs.getInt("prefAppToastRepeatTimes", 1);
	
	

	phoneRepeatPref = (EditTextPreference) findPreference("prefPhoneRepeat");
	
// The singular string is used only for exactly 1. A stored 2 produces "2" followed by the plural
// string, and 0 also takes the plural.
if (phoneRepeat == 1)
	{
		phoneRepeatPref.setSummary(phoneRepeat + r.getString(R.string.time));
	}
	else
	{
		phoneRepeatPref.setSummary(phoneRepeat + r.getString(R.string.times));
	}

	phoneRepeatPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			phoneRepeatPref.getDialog().dismiss();
			Intent in = new Intent(getApplicationContext(), SpeechRepeat.class);
			// The empty-valued extra tells SpeechRepeat which count to edit. The sms, appNoti and
			// appToast entries below use the same pattern with their own keys.
			in.putExtra("phone", "");
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			// Launched for a result so that a RESULT_OK return makes onActivityResult refresh all
			// four repeat summaries, not just this one.
			startActivityForResult(in, SPEECH_REPEAT_CODE);
			
			return true;
		}
	});

	// SMS Repeat
	smsRepeatPref = (EditTextPreference) findPreference("prefSmsRepeat");
	
if (smsRepeat == 1)
	{
	smsRepeatPref.setSummary(smsRepeat + r.getString(R.string.time));
	}
	else
	{
		smsRepeatPref.setSummary(smsRepeat + r.getString(R.string.times));
	}

	smsRepeatPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			smsRepeatPref.getDialog().dismiss();
			Intent in = new Intent(getApplicationContext(), SpeechRepeat.class);
			in.putExtra("sms", "");
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			startActivityForResult(in, SPEECH_REPEAT_CODE);
			
			return true;
		}
	});

	
	
	// apps enabled
	appsPref = (CheckBoxPreference) findPreference("prefAppsEnabled");
	appsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			
	      // The checkbox has already toggled when this runs. If the service is off, the check is
	      // undone and the dialog explains why. If it is on, CustomApps decides the final state
	      // through onActivityResult.
	      boolean enabled = IsAccessibilitySettingsOn(Preferences.this);
			
			if(!enabled) {
				 appsPref.setChecked(false);
				 displayAccessDialog();
				
			}
			else
			{
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				startActivityForResult(new Intent(getApplicationContext(), CustomApps.class), CUSTOM_APPS);
			}
			return true;
		}
	});

	
	
	// sms enabled
	 final CheckBoxPreference smsPref = (CheckBoxPreference) findPreference("prefSmsEnabled");
	 final CheckBoxPreference readSmsPref = (CheckBoxPreference) findPreference("prefReadSmsMessage");

		
		readSmsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Turning on SMS reading also forces the general SMS switch on. Together with the
				// listener below, this keeps the invariant that reading SMS is never checked while
				// SMS is unchecked.
				boolean isChecked = readSmsPref.isChecked();
				
				if (isChecked) {
					if (!smsPref.isChecked()) {
						smsPref.setChecked(true);	
					}
					
				}
				return true;
			}
			
		});
	// sms enabled
		
		smsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean isChecked = smsPref.isChecked();
				
				// Turning SMS off also clears SMS reading. Turning SMS on leaves SMS reading as it
				// was.
				if (!isChecked) {
						readSmsPref.setChecked(false);	
					
				}
				return true;
			}
		});
	
	
	
	
	enableToastPref = (CheckBoxPreference) findPreference("prefToastEnabled");
	
	// The toast option is shown only while the apps option is checked. onActivityResult adds or
	// removes it again after CustomApps returns.
	if (!appsPref.isChecked()) {
		try {
			speakCategory = (PreferenceCategory) findPreference(r.getString(R.string.speak));
			speakCategory.removePreference(enableToastPref);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	// Apps Noti Repeat
	appsNotiRepeatPref = (EditTextPreference) findPreference("prefAppsNotiRepeat");
	
if (appNotiRepeat == 1)
	{
	appsNotiRepeatPref.setSummary(appNotiRepeat + r.getString(R.string.time));
	}
	else
	{
		appsNotiRepeatPref.setSummary(appNotiRepeat + r.getString(R.string.times));
	}
	
	
	appsNotiRepeatPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			appsNotiRepeatPref.getDialog().dismiss();
			Intent in = new Intent(getApplicationContext(), SpeechRepeat.class);
			in.putExtra("appNoti", "");
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			startActivityForResult(in, SPEECH_REPEAT_CODE);
			
			return true;
		}
	});

	
	// Apps Toast Repeat
	appsToastRepeatPref = (EditTextPreference) findPreference("prefAppsToastRepeat");
	
if (appToastRepeat == 1)
	{
	appsToastRepeatPref.setSummary(appToastRepeat + r.getString(R.string.time));
	}
	else
	{
		appsToastRepeatPref.setSummary(appToastRepeat + r.getString(R.string.times));
	}
	
	
	appsToastRepeatPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			appsToastRepeatPref.getDialog().dismiss();
			Intent in = new Intent(getApplicationContext(), SpeechRepeat.class);
			in.putExtra("appToast", "");
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			startActivityForResult(in, SPEECH_REPEAT_CODE);
			
			return true;
		}
	});

	
	
	final EditTextPreference managePassPref = (EditTextPreference) findPreference("prefEditPass");
	managePassPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			
			managePassPref.getDialog().dismiss();
			Intent in = new Intent(getApplicationContext(), ManagePassword.class);
			// Chooses which extra ManagePassword receives, based on whether a password existed
			// when this screen was created.
			if (changePassword) {
				in.putExtra("changePass", "");
				}
			else
			{
				in.putExtra("setPass", "");
			}
			
			
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			startActivity(in);
			return true;
		}
	});

	
	// Customize messages
	final EditTextPreference cusMessagePref = (EditTextPreference) findPreference("prefCustomizeMessages");
	cusMessagePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			
			cusMessagePref.getDialog().dismiss();
			
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			startActivity(new Intent(getApplicationContext(), CustomMessageChooser.class));
			return true;
		}
	});

	
	
	final EditTextPreference volumePref = (EditTextPreference) findPreference("prefVolume");
	volumePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			
			volumePref.getDialog().dismiss();
			
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			startActivity(new Intent(getApplicationContext(), VolumeChooser.class));
			
			return true;
		}
	});
	
	final CheckBoxPreference lockAppPref = (CheckBoxPreference) findPreference("prefLockApp");
	lockAppPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			
			
		// Unlike changePassword, this reads the stored flag at click time, so a password set in
		// ManagePassword takes effect without reopening this screen.
		boolean isPassSet = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("prefSetPass", false);
			
		// Without a password, locking is refused: the checkbox is unchecked again and a toast asks
		// the user to set one first.
		if (!isPassSet) {
			lockAppPref.setChecked(false);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_pass_first), Toast.LENGTH_SHORT).show();
		}
	
			
			return true;
		}
	});
	

	// Defaults to true, so the screen stays on unless the user has stored false.
	boolean isScreenOnChecked = prefs.getBoolean("prefKeepScreenOn", true);
	if (isScreenOnChecked) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	
	boolean isPassSet = prefs.getBoolean("prefSetPass", false);
	
	// Relabels the password entry and switches its click handler to the change-password path.
	if (isPassSet) {
		Preference prefEditPass = findPreference("prefEditPass");
		prefEditPass.setTitle(getResources().getString(R.string.change_password));
		changePassword = true;
		
	}
	
	
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	// Cancelled or failed child activities leave every preference as it is. Only RESULT_OK
	// triggers a refresh.
	if (resultCode == RESULT_OK) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		

		// Re-reads all four counts because the shared request code does not say which one
		// SpeechRepeat edited.
		if (requestCode == SPEECH_REPEAT_CODE) {

			phoneRepeat = prefs.getInt("prefPhoneRepeatTimes", 2);
			smsRepeat = prefs.getInt("prefSmsRepeatTimes", 1);
			appNotiRepeat = prefs.getInt("prefAppNotiRepeatTimes", 1);
			appToastRepeat = prefs.getInt("prefAppToastRepeatTimes", 1);
	
			if (phoneRepeat == 1)
			{
				phoneRepeatPref.setSummary(phoneRepeat + r.getString(R.string.time));
			}
			else
			{
				phoneRepeatPref.setSummary(phoneRepeat + r.getString(R.string.times));
			}
			
			if (smsRepeat == 1)
			{
			smsRepeatPref.setSummary(smsRepeat + r.getString(R.string.time));
			}
			else
			{
				smsRepeatPref.setSummary(smsRepeat + r.getString(R.string.times));
			}
			
			if (appNotiRepeat == 1)
			{
			appsNotiRepeatPref.setSummary(appNotiRepeat + r.getString(R.string.time));
			}
			else
			{
				appsNotiRepeatPref.setSummary(appNotiRepeat + r.getString(R.string.times));
			}
			
			if (appToastRepeat == 1)
			{
			appsToastRepeatPref.setSummary(appToastRepeat + r.getString(R.string.time));
			}
			else
			{
				appsToastRepeatPref.setSummary(appToastRepeat + r.getString(R.string.times));
			}
			
			
				
			}
	
		
		
		else if (requestCode == CUSTOM_APPS) {	
			
			// CustomApps is expected to store prefAppsEnabled; a missing key counts as disabled,
			// which unchecks the box and hides the toast option.
			boolean isAppsEnabled = prefs.getBoolean("prefAppsEnabled", false);
			
		if (isAppsEnabled) {
			
			// Keeps the on-screen checkbox in line with the stored flag, since the click handler
			// may have toggled it either way before CustomApps opened.
			appsPref.setChecked(true);
			
			try {
				speakCategory = (PreferenceCategory) findPreference(r.getString(R.string.speak));
	            // Re-adds the toast option that onCreate removed while apps were off.
	            speakCategory.addPreference(enableToastPref);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
		else
		{
			appsPref.setChecked(false);
			
			try {
				speakCategory = (PreferenceCategory) findPreference(r.getString(R.string.speak));
				speakCategory.removePreference(enableToastPref);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
			
	}
	}	
				
	
	
	}



	@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
// Back shows an interstitial if one has loaded, opens MainActivity with a reverse slide and
// finishes this screen. The key event is still passed to the superclass afterwards.
if (keyCode == KeyEvent.KEYCODE_BACK)
	{
	
	displayInterstitial();
	
	// Clears any pending accessibility return so a later resume cannot reopen CustomApps.
	resumeFromAccPrefs = false;
	startActivity(new Intent(this, MainActivity.class));
	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	finish();
	}
return super.onKeyDown(keyCode, event);
}

/**
 * Nothing is shown if loading has not finished or failed, so Back never waits on the ad.
 */
private void displayInterstitial() {
    // If Ads are loaded, show Interstitial else show nothing.
    if (interstitial != null && interstitial.isLoaded()) {
      interstitial.show();
    }
  }
	
	@Override
protected void onResume() {
	super.onResume();
	// Reached when the user comes back from system accessibility settings. If the service is now
	// on, CustomApps opens once and the flag clears; if not, the flag stays set and the next
	// resume checks again.
	if (resumeFromAccPrefs) {
		boolean enabled = IsAccessibilitySettingsOn(Preferences.this);
		
		if(enabled)
		{
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			startActivityForResult(new Intent(getApplicationContext(), CustomApps.class), CUSTOM_APPS);
			resumeFromAccPrefs = false;
		}
	}
}
	
/**
 * Shown only when the apps checkbox is clicked while the service is off. OK opens system
 * accessibility settings and arms onResume; Cancel does nothing, so the checkbox stays unchecked.
 */
private void displayAccessDialog()
{
	
	 AlertDialog.Builder d;
	 d = new AlertDialog.Builder(this);
	 d.setTitle(getResources().getString(R.string.accessibility));
	 d.setMessage(getResources().getString(R.string.enable_acc));
	 
	 d.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
	  {
	        @Override
	        public void onClick(DialogInterface dialog, int arg1) 
	        {
	        	
	        	Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
	        	startActivity(intent);
	        	// Set after startActivity so that the onResume call following the return from
	        	// settings sees it.
	        	resumeFromAccPrefs = true;
	        	
	            
	        }
	    });
	 
	 d.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
	  {
		  
	        @Override
	        public void onClick(DialogInterface dialog, int arg1) 
	        {
	        }
	    });
	 d.show();
}	
	
	// To check if service is enabled
	public static boolean IsAccessibilitySettingsOn(Context context) {
	    // Starts at 0 so that a missing setting or any lookup error leads to a false result.
	    int accessibilityEnabled = 0;
	    try {
	        accessibilityEnabled = Settings.Secure.getInt(
	                context.getApplicationContext().getContentResolver(),
	                Settings.Secure.ACCESSIBILITY_ENABLED);
	    } catch (Settings.SettingNotFoundException e) {
	    } catch (Exception e) {
	    }
	    // The enabled-services setting is a colon-separated list of component names, so it is
	    // split on ':'.
	    TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(
	            ':');

	    // Only an accessibility flag of exactly 1 leads to inspecting the service list; any other
	    // value returns false.
	    if (accessibilityEnabled == 1) {
	        String settingValue = Settings.Secure
	                .getString(context.getApplicationContext()
	                        .getContentResolver(),
	                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
	        if (settingValue != null) {
	            splitter.setString(settingValue);
	            while (splitter.hasNext()) {
	                String accessibilityService = splitter.next();
	                // Compared case-insensitively, token by token. For example,
	                // "a.b/a.b.S:com.belrevex.callersmsapptalker/com.belrevex.utils.MyAccessibilityService"
	                // fails on the first token, matches on the second and returns true.
	                if (accessibilityService
	                        .equalsIgnoreCase("com.belrevex.callersmsapptalker/com.belrevex.utils.MyAccessibilityService")) {
						return true;
					}
	            }
	        }
	    }
	    // Reached when accessibility is off, the list is null, or no entry names this app's
	    // service.
	    return false;
	}
	
}
