/*
 * Feeds notification-state accessibility events to MyAccessibilityService and checks what it
 * speaks: how many times, at which rate and pitch, whether toasts are read, and that unlisted apps
 * or a disabled switch stay silent. setUp turns app reading on, lists one app, Maps under
 * com.example.maps, resets the shared TTS engine and creates the service. Each test then adjusts
 * preferences before calling event.
 */
package com.belrevex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;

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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnnounceAppsTest {

	Application app;
	SharedPreferences prefs;
	/**
	 * Created but never connected; the tests call its event method directly.
	 */
	MyAccessibilityService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// On by default here, so a test only turns it off where that is the point.
		prefs.edit().putBoolean("prefAppsEnabled", true).commit();
		new DatabaseConnector(app).insertAppToAnnounce("Maps", "com.example.maps");
		// Shuts down the process-wide engine so the next one the service builds picks up this
		// test's rate and pitch.
		TTS.getInstance(app, 1, 1).shutdown();
		service = Robolectric.buildService(MyAccessibilityService.class).create().get();
	}

	/** Hands the service an event as the system makes it and returns what was spoken. */
	List<String> event(String packageName, boolean notification) {
		// One event type carries both kinds: a Notification as parcelable data marks a
		// notification, and no data marks a toast.
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(packageName);
		if (notification) {
			event.setParcelableData(new Notification());
		}
		service.onAccessibilityEvent(event);
		// No instance means the service never created an engine, so nothing was spoken.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		return tts == null ? Collections.<String>emptyList() : shadowOf(tts).getSpokenTextList();
	}

	@Test
	public void notificationOfAChosenAppIsSpokenTheSetNumberOfTimes() {
		// Two repeats speak the phrase twice. The app's listed name is spoken, not its package.
		prefs.edit().putInt("prefAppNotiRepeatTimes", 2).commit();
		assertEquals(Arrays.asList("New notification from Maps", "New notification from Maps"),
				event("com.example.maps", true));
	}

	@Test
	public void notificationIsSpokenAtTheSavedRateAndPitch() {
		prefs.edit().putFloat("prefSpeechRate", 1.5f).putFloat("prefPitchRate", 0.7f).commit();
		event("com.example.maps", true);
		Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
		// Rate 1.5 and pitch 0.7 are stored by the engine as hundredths: 150 and 70.
		assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		assertEquals(70, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
	}

	@Test
	public void toastsAreSpokenOnlyWhileEnabled() {
		// Toasts stay silent until prefToastEnabled is set. The saved prefix then goes before the
		// app name with a space, spoken once.
		assertTrue(event("com.example.maps", false).isEmpty());
		prefs.edit().putBoolean("prefToastEnabled", true).putString("prefToastPrefix", "Toast of").commit();
		assertEquals(Arrays.asList("Toast of Maps"), event("com.example.maps", false));
	}

	@Test
	public void unlistedAppsAndDisabledAppReadingSpeakNothing() {
		// A package missing from the list is ignored even with reading on.
		assertTrue(event("com.example.other", true).isEmpty());
		prefs.edit().putBoolean("prefAppsEnabled", false).commit();
		assertTrue(event("com.example.maps", true).isEmpty());
	}
}
