/*
 * Sends phone-state and SMS broadcasts through the Broadcasts helpers and checks which ones start
 * the background reader. It also checks what the reader speaks, the volume it sets, the pick-up
 * flag and the summary notification. A call or SMS counts as accepted only when the helper returns
 * a started service intent; spoken then runs that service and returns the engine's text list. Only
 * Anna is in contacts, and setUp resets the static engine and call state so tests do not carry
 * them over.
 */
package com.belrevex.utils;

import static com.belrevex.utils.Broadcasts.broadcast;
import static com.belrevex.utils.Broadcasts.callState;
import static com.belrevex.utils.Broadcasts.ring;
import static com.belrevex.utils.Broadcasts.sms;
import static com.belrevex.utils.Broadcasts.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.android.providers.contacts.ContactsProvider;
import com.belrevex.callersmsapptalker.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnnounceCallsAndSmsTest {

	static final String ANNA = "5551234";
	/**
	 * Not in contacts.
	 */
	static final String BOB = "5559876";

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
				.addContact("Anna", ANNA);
		// The engine and the call state are static: start each test with a new engine, idle.
		TTS.getInstance(app, 1, 1).shutdown();
		callState(TelephonyManager.EXTRA_STATE_IDLE, null);
		// Cleared directly as well, so no test depends on how the receiver handled the idle
		// broadcast above.
		PhoneCallReceiver.IsIncomingPicked = false;
	}

	/**
	 * Writes one preference and commits at once. Any value that is not a Boolean is cast to
	 * Integer, so a String throws ClassCastException.
	 */
	void prefs(String key, Object value) {
		if (value instanceof Boolean) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(key, (Integer) value).commit();
		}
	}

	@Test
	public void ringingCallSpeaksTheCallersNameTwiceAtTheSetVolume() {
		// Volume level 4 on the music stream. callState returns the reader's start intent, which
		// carries the number under "number".
		prefs("prefPhoneVolume", 4);
		Intent started = callState(TelephonyManager.EXTRA_STATE_RINGING, ANNA);

		assertEquals(ANNA, started.getStringExtra("number"));
		// The default phrase with the default two repeats.
		assertEquals(Arrays.asList("Anna is calling", "Anna is calling"), spoken(started));
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void callListsAndTheCallerIdSwitchDecideWhichCallsAreAnnounced() {
		// An ignored number starts no service; other numbers still do.
		new DatabaseConnector(app).insertContactToSaveOrIgnore("Anna", ANNA, "ignore");
		assertNull(ring(ANNA));
		assertTrue(ring(BOB) != null);

		// A save list lets only its own numbers through, whatever the ignore list holds.
		new DatabaseConnector(app).insertContactToSaveOrIgnore("Bob", BOB, "save");
		// Bob's save entry lets him through, and an unknown number is now blocked.
		assertTrue(ring(BOB) != null);
		assertNull(ring("5550000"));

		// With the caller switch off, even a saved number starts nothing.
		prefs("prefPhoneEnabled", false);
		assertNull(ring(BOB));
	}

	@Test
	public void pickedUpCallSilencesAnnouncementsUntilItEnds() {
		// Ringing starts the service. Going off-hook before it runs marks the call as picked, so
		// running the service afterwards speaks nothing.
		Intent started = callState(TelephonyManager.EXTRA_STATE_RINGING, ANNA);
		callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertTrue(PhoneCallReceiver.IsIncomingPicked);
		assertTrue(spoken(started).isEmpty());

		// Idle ends the call and clears the flag.
		callState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertFalse(PhoneCallReceiver.IsIncomingPicked);

		// A call placed by the user is not a pick-up.
		broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, BOB));
		// After the outgoing-call broadcast, this off-hook is the user's own call and leaves the
		// flag clear.
		callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertFalse(PhoneCallReceiver.IsIncomingPicked);
	}

	@Test
	public void smsSpeaksPrefixSenderAndTimeAndTheTextOnlyWhileReadingIsOn() {
		// SMS reading is off by default, as the next test shows.
		prefs("prefSmsEnabled", true);
		Intent started = sms(ANNA, "Hello there");
		// The SMS intent carries the sender under "phone", unlike calls, which use "number".
		assertEquals(ANNA, started.getStringExtra("phone"));
		List<String> said = spoken(started);
		assertEquals(2, said.size());
		// The first line is the prefix, the contact's name and a time; the time is not matched.
		// The second line is the body.
		assertTrue(said.get(0), said.get(0).startsWith("You have a message from Anna at "));
		assertEquals("Hello there", said.get(1));

		// A new engine, so the spoken list holds only the second SMS.
		TTS.getInstance(app, 1, 1).shutdown();
		// With message reading off, the body must be absent.
		prefs("prefReadSmsMessage", false);
		said = spoken(sms(ANNA, "Hello there"));
		assertFalse(said.contains("Hello there"));
	}

	@Test
	public void smsSwitchAndListsDecideWhichSmsAreRead() {
		// No service starts while SMS reading is off.
		assertNull(sms(ANNA, "Hi"));

		prefs("prefSmsEnabled", true);
		DatabaseConnector db = new DatabaseConnector(app);
		db.insertContactToSaveOrIgnoreSms("Anna", ANNA, "ignore");
		assertNull(sms(ANNA, "Hi"));
		assertTrue(sms(BOB, "Hi") != null);

		// With a save list, only its numbers are read, even one on the ignore list too.
		db.insertContactToSaveOrIgnoreSms("Anna", ANNA, "save");
		assertTrue(sms(ANNA, "Hi") != null);
		assertNull(sms(BOB, "Hi"));

		// A number saved with its country code is read when it sends in that form.
		db.insertContactToSaveOrIgnoreSms("Carl", "+44 7700 900123", "save");
		// The list entry has a plus and spaces, and the PDU sends the number in international
		// form. The two still match.
		assertTrue(sms("+447700900123", "Hi") != null);
	}

	@Test
	public void fifthAnnouncementPostsTheSummaryThatOpensMainActivity() {
		// Starting at 3, the first ring below is the fourth announcement and posts nothing; the
		// second is the fifth and posts the summary.
		prefs("prefPhoneCounter", 3);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		spoken(ring(ANNA));
		assertEquals(0, shadowOf(nm).size());

		spoken(ring(ANNA));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The summary reads 2 here, though the stored counter started at 3.
		assertEquals("Has announced 2 caller IDs", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification fires a PendingIntent whose saved intent names MainActivity.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
	}
}
