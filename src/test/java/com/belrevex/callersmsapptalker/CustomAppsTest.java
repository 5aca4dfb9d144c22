/*
 * Checks the app chooser screen under Robolectric with three installed packages, reading rows
 * through the list adapter and counting the apps stored in the announce table. Checking or
 * unchecking a row stores or removes its app at once. Back writes the enabled flag and the count
 * to preferences and finishes with RESULT_OK, except while a search result is shown. A third app
 * is refused behind an Unlock dialog until hasRatedToUnlock is true, and a stored app's
 * notification is finally spoken through the accessibility service.
 */
package com.belrevex.callersmsapptalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrevex.utils.AppItem;
import com.belrevex.utils.DatabaseConnector;
import com.belrevex.utils.MyAccessibilityService;
import com.belrevex.utils.TTS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomAppsTest {

	SharedPreferences prefs;
	ActivityController<CustomApps> controller;
	CustomApps screen;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Each package gets a non-localized label, which is the name the rows show and the
		// searches match. Package names are the lowercased labels, for example com.example.maps.
		for (String label : new String[] { "Maps", "Mail", "Music" }) {
			PackageInfo app = new PackageInfo();
			app.packageName = "com.example." + label.toLowerCase();
			app.applicationInfo = new ApplicationInfo();
			app.applicationInfo.packageName = app.packageName;
			app.applicationInfo.nonLocalizedLabel = label;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		}
		controller = Robolectric.buildActivity(CustomApps.class).setup();
		screen = controller.get();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The check box of the app's row, as the list shows it. */
	CheckBox row(String label) {
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((AppItem) adapter.getItem(i)).getName().equals(label)) {
				// The check box comes from a new view the adapter builds for that position; a
				// label that is not listed fails the test.
				return (CheckBox) adapter.getView(i, null, list).findViewById(R.id.checkBox1);
			}
		}
		throw new AssertionError(label + " is not listed");
	}

	int stored() {
		DatabaseConnector db = new DatabaseConnector(screen);
		db.open();
		int n = db.getAllAppsToAnnounce().getCount();
		db.close();
		return n;
	}

	void back() {
		// Back goes straight to onKeyDown, then the looper is idled.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void checkedAppIsStoredAndThenAnnounced() {
		row("Maps").performClick();
		assertEquals(1, stored());
		back();
		assertTrue(prefs.getBoolean("prefAppsEnabled", false));
		assertEquals(1, prefs.getInt("prefAppsCount", 0));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());

		// The TTS instance is shut down before the event, and the spoken text is read from the
		// last TextToSpeech the shadow recorded.
		TTS.getInstance(screen, 1, 1).shutdown();
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName("com.example.maps");
		// The Notification parcel makes the service treat the event as a notification rather than
		// a toast, so the notification prefix is spoken.
		event.setParcelableData(new Notification());
		Robolectric.buildService(MyAccessibilityService.class).create().get().onAccessibilityEvent(event);
		assertEquals(Arrays.asList("New notification from Maps"),
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
	}

	@Test
	public void uncheckingAndDeselectAllRemoveTheStoredApps() {
		row("Maps").performClick();
		row("Mail").performClick();
		assertEquals(2, stored());
		// Clicking a checked row again unchecks it and removes that app from the table.
		row("Mail").performClick();
		assertEquals(1, stored());

		screen.findViewById(R.id.deselect_all).performClick();
		assertEquals(0, stored());
		back();
		// With no app stored, Back turns prefAppsEnabled off.
		assertFalse(prefs.getBoolean("prefAppsEnabled", true));
	}

	@Test
	public void checkPastTheFreeAllowanceIsRefusedUntilRated() {
		row("Maps").performClick();
		row("Mail").performClick();
		// The allowance holds when the screen is reopened.
		back();
		// A new activity is built, so the stored count comes from a fresh screen.
		controller = Robolectric.buildActivity(CustomApps.class).setup();
		screen = controller.get();
		idle();
		CheckBox music = row("Music");
		music.performClick();
		// The third check is undone and nothing is stored; an Unlock dialog appears instead.
		assertFalse(music.isChecked());
		assertEquals(2, stored());
		assertEquals("Unlock", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Only the rating dialog's own answer sets this in the app.
		prefs.edit().putBoolean("hasRatedToUnlock", true).commit();
		// Pausing and resuming lets the screen see the changed preference before the next click.
		controller.pause().resume();
		row("Music").performClick();
		assertEquals(3, stored());
	}

	@Test
	public void selectAllIsForThePaidVersion() {
		// Select all stores nothing and only shows a dialog.
		screen.findViewById(R.id.select_all).performClick();
		assertEquals("Selecting all apps is a feature of the paid version.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, stored());
	}

	@Test
	public void searchNarrowsTheListAndBackRestoresIt() {
		int all = ((ListView) screen.findViewById(R.id.listView1)).getAdapter().getCount();
		((EditText) screen.findViewById(R.id.search)).setText("mus");
		// The lowercase query mus still finds Music.
		screen.findViewById(R.id.search_app).performClick();
		idle();
		ListAdapter found = ((ListView) screen.findViewById(R.id.listView1)).getAdapter();
		assertEquals(1, found.getCount());
		assertEquals("Music", ((AppItem) found.getItem(0)).getName());

		back();
		// While a search result is shown, Back brings back the full list instead of finishing.
		assertFalse(screen.isFinishing());
		assertEquals(all, ((ListView) screen.findViewById(R.id.listView1)).getAdapter().getCount());
	}

	@Test
	public void theShownListIsLeftWholeWhileASearchRuns() {
		List<Runnable> background = new ArrayList<>();
		// Background work is now only collected, so the test decides when the search runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		int all = list.getCount();
		((EditText) screen.findViewById(R.id.search)).setText("mus");
		screen.findViewById(R.id.search_app).performClick();
		// Running the search work by itself leaves the shown adapter untouched; the result is
		// applied only once the looper is idled.
		background.get(0).run();
		// Until the result reaches the main thread, the list's adapter holds what it shows.
		assertEquals(all, list.getAdapter().getCount());
		idle();
		assertEquals(1, list.getAdapter().getCount());
	}
}
