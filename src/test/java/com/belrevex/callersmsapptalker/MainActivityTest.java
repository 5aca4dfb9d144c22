/*
 * Starts the main screen with default preferences, so there is no lock redirect. It checks that
 * the ad view is there and that the Settings label reads Settings. It then checks that clicking
 * Settings starts Preferences and finishes the main screen, since Preferences later opens a new
 * one.
 */
package com.belrevex.callersmsapptalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsToMainScreenAndSettingsOpensPreferences() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.ad));
		TextView settings = (TextView) activity.findViewById(R.id.settings);
		assertEquals("Settings", settings.getText().toString());

		settings.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
