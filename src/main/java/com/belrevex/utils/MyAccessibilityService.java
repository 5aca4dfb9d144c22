/*
 * Turns notification-state events into spoken announcements for apps found in the announce table.
 * An event goes on only if it has the right type and the apps preference is on, and, for a toast,
 * the toast preference is on; its package is then looked up. The message, volume and repeat count
 * go into the statics, and are spoken at once unless the TTS instance's spokenNoti or spokenToast
 * flag is set or an incoming call is picked. A message that was spoken is cleared, so only a
 * held-back one stays set.
 */
package com.belrevex.utils;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import com.belrevex.callersmsapptalker.R;

/**
 * Speaks "<prefix> <app name>" for notifications, and toasts while prefToastEnabled is on, of the
 * apps stored in apps_announce. The statics hold the pending announcement that TTS.onInit reads
 * when the engine is new.
 */
public class MyAccessibilityService extends AccessibilityService {

	public static String AppNotiMsg;
	public static String AppToastMsg;
	public static int AppNotiVolume;
	public static int AppToastVolume;
	public static int AppNotiRepetitions;
	public static int AppToastRepetitions;

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
				|| !prefs.getBoolean("prefAppsEnabled", false)) {
			return;
		}
		// A toast's event carries no Notification.
		boolean isNoti = event.getParcelableData() instanceof Notification;
		if (!isNoti && !prefs.getBoolean("prefToastEnabled", false)) {
			return;
		}
		String appName = null;
		DatabaseConnector db = new DatabaseConnector(this);
		db.open();
		Cursor c = db.getAppToAnnounce(String.valueOf(event.getPackageName()));
		// Column 1 of the first matching row is the app name; with no row appName stays null and
		// the event is dropped.
		if (c.moveToFirst()) {
			appName = c.getString(1);
		}
		c.close();
		db.close();
		if (appName == null) {
			return;
		}

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float speechRate = prefs.getFloat("prefSpeechRate", 1.0f);
		float pitchRate = prefs.getFloat("prefPitchRate", 1.0f);
		// The rates are set on the returned instance as well as passed to getInstance, so they are
		// applied to whatever instance comes back.
		TTS myTts = TTS.getInstance(this, speechRate, pitchRate);
		myTts.setSpeechRate(speechRate);
		myTts.setPitch(pitchRate);
		if (isNoti) {
			AppNotiMsg = prefs.getString("prefNotiPrefix", getString(R.string.new_noti)) + " " + appName;
			AppNotiVolume = prefs.getInt("prefAppNotiVolume", maxVolume);
			AppNotiRepetitions = prefs.getInt("prefAppNotiRepeatTimes", 1);
			// The message is cleared only after it is spoken; when speaking is held back it stays
			// in the static field.
			if (!myTts.spokenNoti && !PhoneCallReceiver.IsIncomingPicked) {
				read(am, myTts, AppNotiMsg, AppNotiVolume, AppNotiRepetitions);
				AppNotiMsg = null;
			}
		} else {
			AppToastMsg = prefs.getString("prefToastPrefix", getString(R.string.new_toast)) + " " + appName;
			AppToastVolume = prefs.getInt("prefAppToastVolume", maxVolume);
			AppToastRepetitions = prefs.getInt("prefAppToastRepeatTimes", 1);
			if (!myTts.spokenToast && !PhoneCallReceiver.IsIncomingPicked) {
				read(am, myTts, AppToastMsg, AppToastVolume, AppToastRepetitions);
				AppToastMsg = null;
			}
		}
	}

	/** Sets the volume, then queues the message as many times as set, 800 ms apart. */
	private void read(AudioManager am, TTS myTts, String msg, int volume, int repetitions) {
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		// The volume is set on the whole music stream, not only on speech. With repetitions 3 the
		// queue holds message, 800 ms silence, message, silence, message, silence. With 1, no
		// silence is added, and with 0 or less nothing is queued.
		for (int i = 0; i < repetitions; i++) {
			myTts.speakAdd(msg);
			if (repetitions > 1) {
				myTts.playSilence(800);
			}
		}
	}

	@Override
	public void onInterrupt() {
	}
}
