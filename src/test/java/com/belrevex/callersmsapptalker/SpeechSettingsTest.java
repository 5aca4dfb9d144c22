/*
 * Checks that the speech setting screens save what the user picks and that the background reader
 * then uses it when a call rings: rate and pitch, repeat count, spoken phrase and volume. It also
 * checks that the two choosers route to the right editors. setUp adds one contact, Anna, so rings
 * from her number announce a name, and shuts the shared TTS engine down so each test starts with a
 * new one. The Broadcasts helpers ring and spoken send the call broadcasts and run the service on
 * the intent they started.
 */
package com.belrevex.callersmsapptalker;

import static com.belrevex.utils.Broadcasts.ring;
import static com.belrevex.utils.Broadcasts.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.belrevex.utils.TTS;
import com.belrevex.utils.TtsRatePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SpeechSettingsTest {

	/**
	 * Anna's number. Rings from it resolve to the name Anna through the registered provider.
	 */
	static final String ANNA = "5551234";

	SharedPreferences prefs;

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).addContact("Anna", ANNA);
		// TTS keeps one engine for the process. Shutting it down here keeps a rate or pitch set in
		// one test from carrying into the next.
		TTS.getInstance(app, 1, 1).shutdown();
	}

	/**
	 * Only the extra's key matters to these tests, so its value is left empty. A null extra opens
	 * the screen in its default mode, e.g. TtsRatePrefs for pitch.
	 */
	static <T extends Activity> T open(Class<T> screen, String extra) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		if (extra != null) {
			intent.putExtra(extra, "");
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static int engineRate(TextToSpeech tts) {
		// Reads the params bundle that TextToSpeech fills from setSpeechRate. The rate is kept as
		// the multiplier times 100, so 1.5 reads as 150.
		Bundle params = ReflectionHelpers.getField(tts, "mParams");
		return params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
	}

	@Test
	public void savedSpeechRateIsTheOneTheServiceGivesTheEngine() {
		// The setSpeechRate extra puts the screen in rate mode; without it the screen edits pitch.
		TtsRatePrefs screen = open(TtsRatePrefs.class, "setSpeechRate");
		assertEquals("Set Speech Rate", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		((SeekBar) screen.findViewById(R.id.seek_bar)).setProgress(15);
		// Moving the bar speaks a sample at the new rate. Progress 15 gives rate 1.5, which the
		// engine stores as 150, so progress counts tenths of the normal rate.
		TextToSpeech sample = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals("The quick brown fox jumps over the lazy dog", shadowOf(sample).getLastSpokenText());
		assertEquals(150, engineRate(sample));
		// OK saves 1.5 under prefSpeechRate and leaves the pitch key untouched.
		screen.findViewById(R.id.ok).performClick();
		assertEquals(1.5f, prefs.getFloat("prefSpeechRate", 0), 0.001);
		assertFalse(prefs.contains("prefPitchRate"));

		// Drops the sample's engine so the service builds its own after the save. A ring from Anna
		// must then reach the engine at 150.
		TTS.getInstance(screen, 1, 1).shutdown();
		spoken(ring(ANNA));
		assertEquals(150, engineRate(ShadowTextToSpeech.getLastTextToSpeechInstance()));
	}

	@Test
	public void pitchResetSavesOneAndCancelCloses() {
		// No extra, so the screen edits pitch.
		TtsRatePrefs screen = open(TtsRatePrefs.class, null);
		assertEquals("Set Speech Pitch", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		// Written after open, so reset is shown to overwrite an existing value with the normal
		// pitch of 1.0.
		prefs.edit().putFloat("prefPitchRate", 1.8f).commit();
		screen.findViewById(R.id.reset).performClick();
		assertEquals(1.0f, prefs.getFloat("prefPitchRate", 0), 0.001);
		// Cancel closes the screen without another save.
		screen.findViewById(R.id.cancel).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void chosenRepetitionIsHowOftenACallIsSpoken() {
		SpeechRepeat screen = open(SpeechRepeat.class, "phone");
		// Phone repeat defaults to two, so the two box starts checked.
		assertTrue(((CheckBox) screen.findViewById(R.id.twoChkBox)).isChecked());
		// A box click saves at once, before the screen is closed.
		screen.findViewById(R.id.threeChkBox).performClick();
		assertEquals(3, prefs.getInt("prefPhoneRepeatTimes", 0));
		// The close button reports RESULT_OK, the result Preferences answers by refreshing its
		// repeat summaries.
		screen.findViewById(R.id.cancel_sort).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// The ring is then spoken three times in the default phrase.
		assertEquals(Collections.nCopies(3, "Anna is calling"), spoken(ring(ANNA)));
	}

	@Test
	public void prefixSetInManageMessagesIsTheOneSpoken() {
		ManageMessages screen = open(ManageMessages.class, "phone");
		EditText message = (EditText) screen.findViewById(R.id.message);
		// An empty phrase is refused: nothing is saved and the screen stays open.
		screen.findViewById(R.id.ok).performClick();
		assertFalse(prefs.contains("prefPhonePrefix"));
		assertFalse(screen.isFinishing());

		// The name goes before the saved phrase with a space, so "wants to talk" is spoken as
		// "Anna wants to talk", twice by the default repeat.
		message.setText("wants to talk");
		screen.findViewById(R.id.ok).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Arrays.asList("Anna wants to talk", "Anna wants to talk"), spoken(ring(ANNA)));

		screen = open(ManageMessages.class, "phone");
		// Reset saves the default phrase, "is calling".
		screen.findViewById(R.id.reset).performClick();
		assertEquals("is calling", prefs.getString("prefPhonePrefix", null));
	}

	@Test
	public void volumeSetInManageVolumeIsSetBeforeSpeaking() {
		ManageVolume screen = open(ManageVolume.class, "phone");
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seek_bar);
		int max = seekBar.getMax();
		// Progress is saved at once as the phone volume, in steps of the music stream.
		seekBar.setProgress(3);
		assertEquals(3, prefs.getInt("prefPhoneVolume", -1));
		// Running the service on the ring sets the music stream to the saved level.
		spoken(ring(ANNA));
		AudioManager am = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Reset saves the bar's maximum, read before any change.
		screen.findViewById(R.id.reset).performClick();
		assertEquals(max, prefs.getInt("prefPhoneVolume", -1));
	}

	@Test
	public void choosersOpenTheEditorOfEachKind() {
		// Rows and extras pair by index: phone gives phone, sms gives msg, app_noti gives noti and
		// app_toast gives toast.
		int[] rows = { R.id.phone, R.id.sms, R.id.app_noti, R.id.app_toast };
		String[] extras = { "phone", "msg", "noti", "toast" };
		// Both choosers are opened up front. Each click's intent is popped before the next click,
		// so the screens they start never mix.
		Activity[] choosers = { open(CustomMessageChooser.class, null), open(VolumeChooser.class, null) };
		Class<?>[] editors = { ManageMessages.class, ManageVolume.class };
		for (int c = 0; c < choosers.length; c++) {
			for (int i = 0; i < rows.length; i++) {
				choosers[c].findViewById(rows[i]).performClick();
				Intent next = shadowOf(choosers[c]).getNextStartedActivity();
				assertEquals(editors[c].getName(), next.getComponent().getClassName());
				// The extra's name labels a failure.
				assertTrue(extras[i], next.hasExtra(extras[i]));
			}
		}
	}
}
