/*
 * A menu screen that sends the user to ManageVolume for one of four announcement categories.
 * onCreate loads a banner ad, attaches onClick to four text rows and optionally keeps the screen
 * on. onClick tags an intent with one extra key naming the tapped row and starts ManageVolume with
 * a slide transition.
 */
package com.belrevex.callersmsapptalker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class VolumeChooser extends Activity implements View.OnClickListener {
	
	TextView phone,sms,appNoti,appToast;
	Resources r;


	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		r = getResources();

		setContentView(R.layout.volume_chooser);
		
		final AdView adView1 = (AdView)this.findViewById(R.id.ad);
	    final AdRequest adRequest = new AdRequest.Builder().build();
	    adView1.loadAd(adRequest);
		
		phone = (TextView)findViewById(R.id.phone);
		sms = (TextView)findViewById(R.id.sms);
		appNoti = (TextView)findViewById(R.id.app_noti);
		appToast = (TextView)findViewById(R.id.app_toast);
		
		
		phone.setOnClickListener(this);
		sms.setOnClickListener(this);
		appNoti.setOnClickListener(this);
		appToast.setOnClickListener(this);
		
		

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Defaults to true when the preference is absent.
		boolean keepOnOff = prefs.getBoolean("prefKeepScreenOn", true);
		if (keepOnOff) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	 
	

	public void onClick(View v) {
		
		// The intent is built before the switch, so a view id that matches no case still starts
		// ManageVolume, just with no extra.
		Intent intent = new Intent(getApplicationContext(), ManageVolume.class);

		switch (v.getId()) {
		
		// Each value is an empty string; ManageVolume can only tell the categories apart by which
		// key is present: phone, msg, noti or toast.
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
		 overridePendingTransition(  R.anim.slide_in_right, R.anim.slide_out_left);

	}

	

	
	 
}
