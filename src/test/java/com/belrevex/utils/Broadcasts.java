package com.belrevex.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Sends the broadcasts of calls and SMS as the system does, and runs the service they start. */
public final class Broadcasts {

	private Broadcasts() {
	}

	/** Sends a broadcast and returns the service that it started, if any. */
	public static Intent broadcast(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(intent);
		// Receivers run only when the main looper is idled, so this must happen before the started
		// service is read.
		shadowOf(Looper.getMainLooper()).idle();
		// This takes the intent off the queue; null means nothing was started.
		return shadowOf(app).getNextStartedService();
	}

	public static Intent callState(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		return broadcast(intent);
	}

	/** A call that rings and is missed: returns the service that its ringing started, if any. */
	public static Intent ring(String number) {
		Intent started = callState(TelephonyManager.EXTRA_STATE_RINGING, number);
		// Going back to idle without going off hook leaves the call unanswered and readies the
		// state for the next call.
		callState(TelephonyManager.EXTRA_STATE_IDLE, null);
		return started;
	}

	public static Intent sms(String sender, String text) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu(sender, text) });
		return broadcast(intent);
	}

	/** Runs BackgroundReaderService on the intent it was started with; returns what was spoken. */
	public static List<String> spoken(Intent serviceIntent) {
		// The service is created and started once, with start id 1. This assumes it made an engine
		// to read the speech from.
		Robolectric.buildService(BackgroundReaderService.class, serviceIntent).create().startCommand(0, 1);
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	/** A 3GPP SMS-DELIVER PDU as a phone receives it. */
	static byte[] pdu(String sender, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00); // no SMSC
		out.write(0x04); // SMS-DELIVER
		boolean international = sender.startsWith("+");
		sender = sender.substring(international ? 1 : 0);
		// The length counts digits, not bytes: 7 for "5551234". Only its low eight bits are
		// written.
		out.write(sender.length());
		out.write(international ? 0x91 : 0x81);
		// Digits are packed two to a byte with their order swapped. An odd count is padded with F:
		// "5551234" gives 55 15 32 F4.
		String digits = sender.length() % 2 == 0 ? sender : sender + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		}
		out.write(0x00); // PID
		out.write(0x00); // 7-bit default alphabet
		byte[] timestamp = { 0x62, 0x21, 0x21, 0x01, 0x03, 0x00, 0x00 };
		out.write(timestamp, 0, timestamp.length);
		// The length counts characters, not bytes.
		out.write(text.length());
		// Letters, digits and spaces have the same codes in the GSM alphabet as in ASCII.
		int bits = 0;
		int acc = 0;
		for (char c : text.toCharArray()) {
			// Each character adds 7 bits from the low end up: "Hi" packs to C8 34. Only the low 7
			// bits of a character are kept.
			acc |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(acc & 0xff);
				acc >>= 8;
				bits -= 8;
			}
		}
		// Any bits left over go into a last, partly filled byte.
		if (bits > 0) {
			out.write(acc & 0xff);
		}
		return out.toByteArray();
	}
}
