package com.belrevex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the phone-state and new-outgoing-call broadcasts into call events. A receiver lives for
 * one broadcast only, so the call's state is kept in static fields.
 */
public abstract class PhoneCallReceiver extends BroadcastReceiver {

	/** True from an answered incoming call until it ends; nothing is spoken meanwhile. */
	public static boolean IsIncomingPicked;

	/**
	 * Starts idle, so the first ringing or off-hook broadcast counts as a change.
	 */
	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static Date callStartTime;
	private static boolean isIncoming;
	private static String savedNumber;

	/** Whether the ringing number may be announced, set before onIncomingCallStarted. */
	protected boolean canSpeakContacts;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The dialled number arrives only in this broadcast. It is kept for the off-hook state
		// that follows.
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			return;
		}
		String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// A missing or unknown state string counts as idle.
		int state = TelephonyManager.CALL_STATE_IDLE;
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
			state = TelephonyManager.CALL_STATE_RINGING;
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
			state = TelephonyManager.CALL_STATE_OFFHOOK;
		}
		onCallStateChanged(context, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
	}

	private void onCallStateChanged(Context context, int state, String number) {
		// A repeated broadcast of the same state is dropped, so each callback fires once per
		// change.
		if (lastState == state) {
			return;
		}
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			isIncoming = true;
			callStartTime = new Date();
			savedNumber = number;
			// Set before the callback that reads it.
			canSpeakContacts = canSpeak(context, number);
			onIncomingCallStarted(number, callStartTime, context);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			// Off-hook straight from idle is a call we placed; after ringing it is a pick-up.
			if (lastState != TelephonyManager.CALL_STATE_RINGING) {
				isIncoming = false;
				callStartTime = new Date();
				onOutgoingCallStarted(savedNumber, callStartTime, context);
			} else {
				IsIncomingPicked = true;
				onIncomingCallPicked(savedNumber, callStartTime, context);
			}
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			// Ringing straight to idle means the call was never answered.
			if (lastState == TelephonyManager.CALL_STATE_RINGING) {
				onMissedCall(savedNumber, callStartTime, context);
			} else if (isIncoming) {
				// Announcements resume when an answered call ends.
				IsIncomingPicked = false;
				onIncomingCallEnded(savedNumber, callStartTime, new Date(), context);
			} else {
				onOutgoingCallEnded(savedNumber, callStartTime, new Date(), context);
			}
			break;
		}
		// Updated last, so every branch above compares against the previous state.
		lastState = state;
	}

	/**
	 * Off while prefPhoneEnabled is off; else as IncomingSms does for SMS: a non-empty save list
	 * lets only its numbers through, else a non-empty ignore list holds its numbers back.
	 */
	private boolean canSpeak(Context context, String number) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.getBoolean("prefPhoneEnabled", true)) {
			return false;
		}
		DatabaseConnector db = new DatabaseConnector(context);
		boolean saveList = false;
		boolean speak = true;
		try {
			db.open();
			// Example: with save list {A}, A is spoken and B is not. With an empty save list and
			// ignore list {A}, B is spoken and A is not. With both lists empty, every number is
			// spoken.
			saveList = count(db.getContactsToSave()) > 0;
			if (saveList) {
				speak = count(db.getContactToSaveRecByNumber(number)) > 0;
			} else if (count(db.getContactsToIgnore()) > 0) {
				speak = count(db.getContactToIgnoreRecByNumber(number)) <= 0;
			}
		} catch (Exception e) {
			// A lookup that fails, as for a withheld number, finds nothing.
			speak = !saveList;
		}
		db.close();
		return speak;
	}

	/**
	 * Closes the cursor it counts, so every query passed in must be a fresh cursor.
	 */
	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	protected abstract void onIncomingCallStarted(String number, Date start, Context ctx);

	protected abstract void onIncomingCallPicked(String number, Date start, Context ctx);

	protected abstract void onIncomingCallEnded(String number, Date start, Date end, Context ctx);

	protected abstract void onOutgoingCallStarted(String number, Date start, Context ctx);

	protected abstract void onOutgoingCallEnded(String number, Date start, Date end, Context ctx);

	protected abstract void onMissedCall(String number, Date start, Context ctx);
}
