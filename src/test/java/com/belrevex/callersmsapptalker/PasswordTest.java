/*
 * Exercises setting, changing and using the app password through ManagePassword, Preferences,
 * MainActivity and UnlockApp, reading each outcome from the latest toast and from default
 * preferences. ManagePassword picks its mode from which extra key it is opened with, setPass or
 * changePass. The lock test sets a password and ticks prefLockApp, then follows the intents:
 * MainActivity hands over to UnlockApp, and only the right password gives an intent with the
 * unlocked extra, which opens the main screen with no redirect.
 */
package com.belrevex.callersmsapptalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static ManagePassword managePassword(String extra) {
		// The screen's mode comes from which extra key is present, not from the extra's value.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManagePassword.class).putExtra(extra, "");
		return Robolectric.buildActivity(ManagePassword.class, intent).setup().get();
	}

	/** Types into the fields in order and presses OK; returns the toast it showed. */
	static String submit(Activity screen, int[] fields, String... values) {
		// values may be shorter than fields; only the first values.length fields are filled, and
		// the others keep their earlier text.
		for (int i = 0; i < values.length; i++) {
			((EditText) screen.findViewById(fields[i])).setText(values[i]);
		}
		screen.findViewById(R.id.ok).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * SET fills the new password and its confirmation. CHANGE fills the old password, the new one
	 * and its confirmation, in that order, as the change test uses them.
	 */
	static final int[] SET = { R.id.password, R.id.confirm_password };
	static final int[] CHANGE = { R.id.password, R.id.confirm_password, R.id.confirm_new_password };

	@Test
	public void settingNeedsFourCharactersTwice() {
		ManagePassword screen = managePassword("setPass");
		// In set mode the third field is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.confirm_new_password).getVisibility());
		// Three characters are refused before the match check, and a mismatch is refused next;
		// neither stores anything.
		assertEquals("The password needs at least 4 characters", submit(screen, SET, "abc", "abc"));
		assertEquals("The passwords do not match", submit(screen, SET, "abcd", "abce"));
		assertFalse(prefs.getBoolean("prefSetPass", false));

		assertEquals("Password set", submit(screen, SET, "abcd", "abcd"));
		assertEquals("abcd", prefs.getString("prefUserPass", null));
		assertTrue(prefs.getBoolean("prefSetPass", false));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void changingNeedsTheOldPasswordAndANewOneTwice() {
		prefs.edit().putString("prefUserPass", "abcd").putBoolean("prefSetPass", true).commit();
		ManagePassword screen = managePassword("changePass");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.confirm_new_password).getVisibility());
		// The old password is checked before length and match, so a wrong one fails even with a
		// valid new pair.
		assertEquals("The old password is wrong", submit(screen, CHANGE, "abce", "wxyz", "wxyz"));
		assertEquals("The password needs at least 4 characters", submit(screen, CHANGE, "abcd", "wxy", "wxy"));
		assertEquals("The passwords do not match", submit(screen, CHANGE, "abcd", "wxyz", "wxyy"));
		// Failed attempts leave the stored password unchanged.
		assertEquals("abcd", prefs.getString("prefUserPass", null));

		assertEquals("Password changed", submit(screen, CHANGE, "abcd", "wxyz", "wxyz"));
		assertEquals("wxyz", prefs.getString("prefUserPass", null));
	}

	@Test
	public void lockedAppOpensOnlyAfterTheRightPassword() {
		submit(managePassword("setPass"), SET, "abcd", "abcd");
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		CheckBoxPreference lock = (CheckBoxPreference) settings.findPreference("prefLockApp");
		// Clicking the preference through its screen stores the tick in prefLockApp.
		lock.performClick(settings.getPreferenceScreen());
		assertTrue(prefs.getBoolean("prefLockApp", false));

		MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the lock on, the start screen's first started intent goes to UnlockApp.
		Intent gate = shadowOf(start).getNextStartedActivity();
		assertEquals(UnlockApp.class.getName(), gate.getComponent().getClassName());

		UnlockApp unlock = Robolectric.buildActivity(UnlockApp.class, gate).setup().get();
		int[] field = { R.id.password };
		assertEquals("The password needs at least 4 characters", submit(unlock, field, "abc"));
		assertEquals("Wrong password", submit(unlock, field, "abce"));
		// Neither a short nor a wrong password starts anything.
		assertNull(shadowOf(unlock).getNextStartedActivity());

		submit(unlock, field, "abcd");
		Intent home = shadowOf(unlock).getNextStartedActivity();
		assertTrue(home.hasExtra("unlocked"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		assertNotNull(main.findViewById(R.id.settings));
		// Built from the unlocked intent, the main screen shows its content and starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void enterInThePasswordFieldUnlocksOnce() {
		prefs.edit().putString("prefUserPass", "abcd").commit();
		UnlockApp unlock = Robolectric.buildActivity(UnlockApp.class).setup().get();
		EditText field = (EditText) unlock.findViewById(R.id.password);
		field.setText("abcd");
		// Both the down and the up of Enter are sent, yet only one unlocked intent may result, as
		// the second null check shows.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertTrue(shadowOf(unlock).getNextStartedActivity().hasExtra("unlocked"));
		assertNull(shadowOf(unlock).getNextStartedActivity());
	}
}
