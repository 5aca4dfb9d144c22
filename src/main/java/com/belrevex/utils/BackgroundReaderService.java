/*
 * A started service that speaks incoming SMS and call announcements through TTS and counts them.
 * onCreate builds the TTS engine with the saved rate and pitch. onStartCommand rereads the
 * preferences on every start, then branches on the intent extra: "phone" means an SMS, with time
 * and text, and "number" means a call. Each branch resolves a contact name, sets the music stream
 * volume, queues repeated speech and then updates a persisted counter. Every fifth announcement of
 * a kind posts a summary notification with the running total. Public static fields hold the latest
 * message strings and repeat settings.
 */
package com.belrevex.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.belrevex.callersmsapptalker.MainActivity;
import com.belrevex.callersmsapptalker.R;

public class BackgroundReaderService extends Service {

	/**
	 * Built for each call as contact name plus prefix; set back to null after being queued, but
	 * left set when speech is skipped.
	 */
	public static String IncomingCallMsg;

	/**
	 * The SMS body to read, or "" when only the sender is announced.
	 */
	public static String Text = "";
	public static String Msg;

	private TTS myTts;
	static NotificationManager mNManager;
	Notification notification;
	boolean notiStarted;
	Resources r;
	/**
	 * Running totals reloaded from preferences on each push and written back; the summary
	 * notification shows them.
	 */
	int phoneTotalNoti, smsTotalNoti;

	/**
	 * The inverse of prefReadSmsMessage: true means the body is not spoken.
	 */
	public static boolean readSenderOfSmsOnly;

	/**
	 * These initial values are replaced on every start by preference values, whose defaults are 2
	 * and 1.
	 */
	public static int PhoneRepetitions = 3;
	public static int SmsRepetitions = 1;
	/**
	 * Shared by the phone and SMS summaries, so a new summary of either kind replaces the one
	 * shown.
	 */
	static final int NOTIFY_ID = 1200;
	static int SmsVolume;
	static int PhoneVolume;

	@Override
	public void onCreate() {
		super.onCreate();
		r = getResources();

		// A TTS failure is swallowed, leaving myTts null; later speech and the shutdown in
		// onDestroy are skipped.
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			float speechRate = prefs.getFloat("prefSpeechRate", 1.0f);
			float pitchRate = prefs.getFloat("prefPitchRate", 1.0f);

			myTts = TTS.getInstance(this, speechRate, pitchRate);

		} catch (Exception ex) {

		}

	}

	/**
	 * Left empty. onStartCommand is overridden without calling super, and only the base
	 * onStartCommand forwards to onStart, so starts never reach here.
	 */
	@Override
	public void onStart(final Intent intent, int startId) {

	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		// A sticky service restarted by the system can get a null intent; nothing is announced
		// then.
		if (intent != null) {

			try {

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);

				String smsPrefix = prefs.getString("prefMsgPrefix",
						r.getString(R.string.you_have_a_message));
				String callPrefix = prefs.getString("prefPhonePrefix",
						r.getString(R.string.is_calling));

				
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				
				// Both volumes default to the music stream maximum. The music stream is set here
				// because it is the default TTS output stream.
				SmsVolume = prefs.getInt("prefSmsVolume", am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				
				PhoneVolume = prefs.getInt("prefPhoneVolume", am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				
				
				 
				
				
				
				
				
				// Rate and pitch are applied again on each start, so changed settings take effect
				// without recreating the service.
				if (myTts != null) {
					myTts.setSpeechRate(prefs.getFloat("prefSpeechRate",
							1.0f));
					myTts.setPitch(prefs
							.getFloat("prefPitchRate", 1.0f));
				}
				
				PhoneRepetitions = prefs.getInt("prefPhoneRepeatTimes", 2);
				SmsRepetitions = prefs.getInt("prefSmsRepeatTimes", 1);

				readSenderOfSmsOnly = !prefs.getBoolean("prefReadSmsMessage",
						true);

				// "phone" carries an SMS sender number and "number" carries a caller number, as
				// CallReceiver sends it; "phone" is checked first.
				if (intent.hasExtra("phone")) {
					String sender = getContactName((intent
							.getStringExtra("phone")));

					String time = intent.getStringExtra("time");
					String text = intent.getStringExtra("text");

					// A custom prefix replaces the whole lead-in; the sender and time are spoken
					// only with the default prefix, for example "<prefix> Alice at 10:30".
					if (smsPrefix.equals(r
							.getString(R.string.you_have_a_message))) {
						Msg = smsPrefix + " " + sender + " at " + time;
					}
					else{
						
						Msg = smsPrefix;
					}

					if (!readSenderOfSmsOnly) {

						Text = text;

					} else {

						Text = "";

					}
					
					// Speech is skipped when spokenMsg is already set or an incoming call has been
					// picked up; the counter update below still runs.
					if(myTts != null && myTts.spokenMsg == false && !PhoneCallReceiver.IsIncomingPicked){
						am.setStreamVolume(AudioManager.STREAM_MUSIC,  SmsVolume ,0 );
						
					for (int i = 0; i < SmsRepetitions; i++) {
						
						myTts.speakAdd(Msg);
						myTts.playSilence(1200);
						myTts.speakAdd(Text);

						// A pause between repeats is added only when there is a body; with Text ""
						// the repeats are separated just by the 1200 ms after Msg.
						if (SmsRepetitions > 1 && !Text.equals("")) {
							myTts.playSilence(1200);
						}

					}
					Msg = null;
					}

					pushSmsNoti();

				} else if (intent.hasExtra("number")) {

					IncomingCallMsg = getContactName((intent
							.getStringExtra("number")))
							+ " " + callPrefix;

					
					if(myTts != null && myTts.spokenIncomingCall == false &&  !PhoneCallReceiver.IsIncomingPicked){
						am.setStreamVolume(AudioManager.STREAM_MUSIC,  PhoneVolume ,0 );
					
					// With PhoneRepetitions 2 this queues name, 700 ms, name, 700 ms; with 1 it
					// queues the name once with no pause.
					for (int i = 0; i < PhoneRepetitions; i++) {
						
						myTts.speakAdd(IncomingCallMsg);

						if (PhoneRepetitions > 1) {
							myTts.playSilence(700);
						}
					}
					IncomingCallMsg = null;
					}
					
					pushPhoneNoti();

				}

			}

			catch (Exception ex) {
				ex.printStackTrace();

			}

		}

		// Asks the system to restart the service after it is killed, without the guarantee of
		// redelivered intents.
		return START_STICKY_COMPATIBILITY;

	}

	/**
	 * Resolves a number through the PhoneLookup filter URI, which tolerates different number
	 * formats. The first row's display name is used, and no match yields a phrase that is spoken
	 * as-is.
	 */
	private String getContactName(String number) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };

		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

		String name;
		if (cursor.moveToFirst()) {

			name = cursor.getString(0);
		}

		else {

			name = "an unknown number";
		}

		cursor.close();
		return name;

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		if (myTts != null) myTts.shutdown();

	}

	public IBinder onBind(Intent intent) {

		return null;

	}

	private void pushPhoneNoti() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		int counter = prefs.getInt("prefPhoneCounter", 0);

		phoneTotalNoti = prefs.getInt("prefTotalPhoneNoti", 0);

		phoneTotalNoti += 1;
		counter += 1;

		// The counter counts up to 5 and then resets, so a summary appears on the 5th, 10th and
		// later announcements while the total never resets; a stored 4 becomes 5, posts the
		// summary and is saved as 0.
		if (counter >= 5) {
			startPhoneNoti();
			counter = 0;

		}

		Editor ed = PreferenceManager.getDefaultSharedPreferences(
				BackgroundReaderService.this).edit();

		ed.putInt("prefPhoneCounter", counter);

		ed.putInt("prefTotalPhoneNoti", phoneTotalNoti);
		// commit writes synchronously, so the next start reads the updated counters.
		ed.commit();

	}

	private void startPhoneNoti() {

		mNManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.ic_launcher,
				r.getString(R.string.app_name), System.currentTimeMillis());

		// notiStarted lives only in this instance; a new service instance starts with false, and
		// notify with the same id replaces the old summary anyway.
		if (notiStarted) {
			mNManager.cancel(NOTIFY_ID);
			notiStarted = false;
		}

		showNotification(r.getString(R.string.has_announced) + " "
				+ phoneTotalNoti + " " + r.getString(R.string.just_caller_ids));

		notiStarted = true;

	}

	private void pushSmsNoti() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		int counter = prefs.getInt("prefSmsCounter", 0);

		smsTotalNoti = prefs.getInt("prefTotalSmsNoti", 0);

		smsTotalNoti += 1;
		counter += 1;

		if (counter >= 5) {

			startSmsNoti();
			counter = 0;

		}

		Editor ed = PreferenceManager.getDefaultSharedPreferences(
				BackgroundReaderService.this).edit();

		ed.putInt("prefSmsCounter", counter);

		ed.putInt("prefTotalSmsNoti", smsTotalNoti);
		ed.commit();

	}

	private void startSmsNoti() {

		mNManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.ic_launcher,
				r.getString(R.string.app_name), System.currentTimeMillis());

		if (notiStarted) {
			mNManager.cancel(NOTIFY_ID);
			notiStarted = false;
		}

		showNotification(r.getString(R.string.has_announced) + " "
				+ smsTotalNoti + " " + r.getString(R.string.just_sms));

		notiStarted = true;

	}

	public void showNotification(String message) {

		Intent msgIntent = new Intent(this, MainActivity.class);

		msgIntent.putExtra("fromNoti", "");
		// CLEAR_TOP reuses an existing MainActivity in the task. FLAG_CANCEL_CURRENT replaces any
		// earlier PendingIntent with request code 0, so the "fromNoti" extra is current.
		msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent intent = PendingIntent.getActivity(this, 0, msgIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(this, r.getString(R.string.app_name), message,
				intent);

		mNManager.notify(NOTIFY_ID, notification);
	}

}
