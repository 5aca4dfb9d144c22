/*
 * Offers four message kinds: phone, SMS, app notification and app toast. Each one opens
 * ManageMessages with a single extra whose key names the chosen kind. The screen also loads a
 * banner and an interstitial ad, shows the interstitial on each resume once it has loaded, and
 * keeps the screen on unless prefKeepScreenOn is false.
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
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class CustomMessageChooser extends Activity implements OnClickListener {
	TextView phone,sms,appNoti,appToast;
	Resources r;
	private InterstitialAd interstitial;
	 @SuppressLint("NewApi") public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		r=getResources();
		setContentView(R.layout.custom_msg_chooser);
		// Look up the AdView as a resource and load a request.
	    AdView adView1 = (AdView)this.findViewById(R.id.ad);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView1.loadAd(adRequest);
	    // Create the interstitial.
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    // Create ad request.
	    AdRequest adRequest2 = new AdRequest.Builder().build();
	    // Begin loading your interstitial.
	    interstitial.loadAd(adRequest2);
		phone=(TextView) findViewById(R.id.phone);
		sms=(TextView)findViewById(R.id.sms);
		appNoti=(TextView)findViewById(R.id.app_noti);
		appToast=(TextView)findViewById(R.id.app_toast);
		phone.setOnClickListener(this);
		sms.setOnClickListener(this);
		appNoti.setOnClickListener(this);
		appToast.setOnClickListener(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs.getBoolean("prefKeepScreenOn", true)){
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    }
	}
	 private void displayInterstitial() {
		    // If the interstitial was loaded, display.
		    if (interstitial != null && interstitial.isLoaded()) {
		      interstitial.show();
		    }
		  }
	@Override
	protected void onResume() {
		super.onResume();
		displayInterstitial();
	}
	@Override
	public void onClick(View v) {
		// Only the extra's key differs between choices. Its value is always an empty string.
		Intent intent = new Intent(getApplicationContext(),ManageMessages.class);
		switch(v.getId()){
		case R.id.phone:
			intent.putExtra("phone", "");
			break;
		case R.id.sms:
			intent.putExtra("msg", "");
			break;
		case R.id.app_noti:
			intent.putExtra("noti", "");
			break;
		case R.id.app_toast:
			intent.putExtra("toast", "");
			break;
		}
		startActivity(intent);
		// Plays the slide-in animation for the opened screen.
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			// Plays the reverse slide and finishes, then still passes the key to the default
			// handler.
			overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			this.finish();
		}
	    return super.onKeyDown(keyCode, event);
}

}
