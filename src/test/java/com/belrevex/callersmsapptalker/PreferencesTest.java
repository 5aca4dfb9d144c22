/*
 * Drives the Preferences screen under Robolectric and checks how its rows react. It covers
 * checkbox rules that link settings or refuse a change, rows that open other screens with the
 * extras those screens expect, results that come back and rewrite the screen, and the back key.
 * Each test calls open(), which stores the screen in the activity field that click and checked
 * then read, so open must run before either. Tests write to the shared preferences field directly
 * to set the values another screen would have saved before it returns a result.
 */
package com.belrevex.callersmsapptalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrevex.utils.TtsRatePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * The app's default preference store, the same one the screen reads. Tests seed values here
	 * before open or before delivering a result.
	 */
	SharedPreferences prefs;
	/**
	 * Set by open(). click and checked read it, so they throw NullPointerException if a test calls
	 * them before open.
	 */
	Preferences activity;

	@Before
	public void setUp() {
		// Fetched before any screen exists so a test can seed values that the screen then finds
		// when it is created, as the last test does with prefSetPass.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	Preferences open() {
		// setup() runs create, start and resume, so the preference hierarchy is built before any
		// row is looked up or clicked.
		activity = Robolectric.buildActivity(Preferences.class).setup().get();
		return activity;
	}

	/** Clicks a preference as its row does and returns the screen it started, if any. */
	Intent click(String key) {
		Preference pref = activity.findPreference(key);
		// performClick goes through the preference's own click handling, so a change listener can
		// veto the new checkbox state, which lockingNeedsAPassword relies on.
		pref.performClick(activity.getPreferenceScreen());
		// getNextStartedActivity pops the oldest intent not yet taken, so each call sees only what
		// this click started, or null if it started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	boolean checked(String key) {
		// The cast throws ClassCastException for a key whose row is not a checkbox.
		return ((CheckBoxPreference) activity.findPreference(key)).isChecked();
	}

	void enableAccessibilityService() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Writes the two secure settings that mark an accessibility service as on: the master
		// switch, and the list of enabled services with one package/class entry. Without them, app
		// reading shows an alert instead of opening CustomApps.
		Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.belrevex.callersmsapptalker/com.belrevex.utils.MyAccessibilityService");
	}

	@Test
	public void readingTheMessageAndSmsGoTogether() {
		open();
		// The row starts checked. The first click unchecks it, and the second checks it again and
		// also switches SMS on.
		click("prefReadSmsMessage");
		assertFalse(checked("prefReadSmsMessage"));
		click("prefReadSmsMessage");
		assertTrue(checked("prefReadSmsMessage"));
		assertTrue(checked("prefSmsEnabled"));

		// Turning SMS off takes message reading down with it.
		click("prefSmsEnabled");
		assertFalse(checked("prefSmsEnabled"));
		assertFalse(checked("prefReadSmsMessage"));
	}

	@Test
	public void lockingNeedsAPassword() {
		open();
		// With no password saved, the click is refused: the box stays unchecked, a toast explains
		// why, and nothing is stored.
		click("prefLockApp");
		assertFalse(checked("prefLockApp"));
		assertEquals("Set a password first", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("prefLockApp", false));
	}

	@Test
	public void appReadingNeedsTheAccessibilityService() {
		open();
		// Without the service, the click starts no screen and leaves the box unchecked, and an
		// alert titled Accessibility is shown instead.
		assertNull(click("prefAppsEnabled"));
		assertFalse(checked("prefAppsEnabled"));
		assertEquals("Accessibility", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Once the service is listed as enabled, the same click opens the app picker.
		enableAccessibilityService();
		Intent next = click("prefAppsEnabled");
		assertEquals(CustomApps.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void customAppsResultShowsOrHidesTheToastOption() {
		// Enabled first so that the click below opens CustomApps rather than the alert.
		enableAccessibilityService();
		open();
		Intent customApps = click("prefAppsEnabled");
		// The toast option is absent while app reading is off.
		assertNull(activity.findPreference("prefToastEnabled"));

		// The picker's outcome is read from preferences, not from the result intent, which is null
		// here. Writing prefAppsEnabled and then delivering RESULT_OK makes the screen sync the
		// checkbox and add the toast row.
		prefs.edit().putBoolean("prefAppsEnabled", true).commit();
		shadowOf(activity).receiveResult(customApps, Activity.RESULT_OK, null);
		assertTrue(checked("prefAppsEnabled"));
		assertNotNull(activity.findPreference("prefToastEnabled"));

		// The reverse case: false followed by another result removes the row again.
		prefs.edit().putBoolean("prefAppsEnabled", false).commit();
		shadowOf(activity).receiveResult(customApps, Activity.RESULT_OK, null);
		assertFalse(checked("prefAppsEnabled"));
		assertNull(activity.findPreference("prefToastEnabled"));
	}

	@Test
	public void speechRepeatResultRewritesTheSummaries() {
		open();
		// The default phone repeat count is 2, shown as "2 times".
		assertEquals("2 times", activity.findPreference("prefPhoneRepeat").getSummary().toString());
		Intent repeat = click("prefPhoneRepeat");

		// One result refreshes both summaries, not only the row that was clicked. One is singular,
		// so 1 gives "1 time" and 3 gives "3 times".
		prefs.edit().putInt("prefPhoneRepeatTimes", 1).putInt("prefSmsRepeatTimes", 3).commit();
		shadowOf(activity).receiveResult(repeat, Activity.RESULT_OK, null);
		assertEquals("1 time", activity.findPreference("prefPhoneRepeat").getSummary().toString());
		assertEquals("3 times", activity.findPreference("prefSmsRepeat").getSummary().toString());
	}

	@Test
	public void eachRowOpensItsScreenAndBackReturnsHome() {
		// Set before open so the screen starts with a password saved. The last row below,
		// prefEditPass, must then open ManagePassword with changePass.
		prefs.edit().putBoolean("prefSetPass", true).commit();
		open();
		// Each row holds a preference key, the screen it must open, and an extra its intent must
		// carry, or null to skip that check. Rows that share a class are told apart by the extra,
		// e.g. SpeechRepeat gets phone, sms, appNoti or appToast.
		Object[][] rows = {
				{ "prefSetSpeechRate", TtsRatePrefs.class, "setSpeechRate" },
				{ "prefSetPitchRate", TtsRatePrefs.class, null },
				{ "prefPhoneRepeat", SpeechRepeat.class, "phone" },
				{ "prefSmsRepeat", SpeechRepeat.class, "sms" },
				{ "prefAppsNotiRepeat", SpeechRepeat.class, "appNoti" },
				{ "prefAppsToastRepeat", SpeechRepeat.class, "appToast" },
				{ "prefCustomizeMessages", CustomMessageChooser.class, null },
				{ "prefVolume", VolumeChooser.class, null },
				{ "prefEditPass", ManagePassword.class, "changePass" } };
		for (Object[] row : rows) {
			Intent next = click((String) row[0]);
			assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
			if (row[2] != null) {
				// The key is the assertion message, so a failure names the row.
				assertTrue((String) row[0], next.hasExtra((String) row[2]));
			}
		}

		// Five classes for six footer rows: i stops at 4, so the last row, the ad, is never
		// clicked.
		Class<?>[] footers = { ContactsToSaveRec.class, ContactsToIgnoreRec.class, ContactsToReadSms.class,
				ContactsToIgnoreSms.class, FeedbackChooser.class };
		ListView list = activity.getListView();
		// The footers are list views, not preferences, so they are reached through the adapter,
		// whose count includes them.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < footers.length; i++) {
			// The footers are the last six rows: four contact lists, the feature request, the ad.
			adapter.getView(adapter.getCount() - 6 + i, null, list).performClick();
			assertEquals(footers[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		// Back is handled in onKeyDown, which starts MainActivity explicitly and finishes this
		// screen.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
