package com.belrevex.callersmsapptalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

	@Test
	public void lockedAppAsksForThePasswordFirst() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("prefLockApp", true).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UnlockApp.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
