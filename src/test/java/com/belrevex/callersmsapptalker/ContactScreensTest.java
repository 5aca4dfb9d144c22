/*
 * Drives the four contact-list screens under Robolectric against a contacts provider seeded with
 * two contacts. It checks both what each screen stores in the app database and what the call and
 * SMS broadcast helpers then announce. Helpers open a screen and drain the main looper, simulate
 * Add through the contact picker's result, read the list's names, count the rows of a query and
 * press a dialog's positive button. AsyncTasks run inline, so each step has finished once the
 * looper is idled.
 */
package com.belrevex.callersmsapptalker;

import static com.belrevex.utils.Broadcasts.ring;
import static com.belrevex.utils.Broadcasts.sms;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.android.providers.contacts.ContactsProvider;
import com.belrevex.utils.DatabaseConnector;
import com.belrevex.utils.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

	static final String ANNA = "5551234";
	static final String BOB = "5559876";

	ContactsProvider contacts;
	long anna;
	DatabaseConnector db;

	@Before
	public void setUp() {
		// The screens' AsyncTasks run at once, their results reach the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Registers the provider under the contacts authority so the screens' contact queries
		// reach it.
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		anna = contacts.addContact("Anna", ANNA);
		contacts.addContact("Bob", BOB);
		db = new DatabaseConnector(RuntimeEnvironment.getApplication());
		// prefSmsEnabled is set true before each test, so the SMS checks do not run with it at its
		// default.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("prefSmsEnabled", true).commit();
	}

	static <T extends ListActivity> T open(Class<T> screen) {
		// setup runs create, start and resume; idling then delivers the screen's initial load.
		T activity = Robolectric.buildActivity(screen).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		// Runs everything queued on the main looper, where the inline AsyncTasks post their
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Add, then the picked contact delivered as the contact picker's result. */
	static void add(Activity activity, long contactId) {
		activity.findViewById(R.id.add).performClick();
		// The click must have started the contact picker; receiveResult then hands back the
		// contact's content URI as if the user had picked it.
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
		idle();
	}

	static String rows(ListActivity activity) {
		ListAdapter adapter = activity.getListView().getAdapter();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter item is an Item; names are joined with a comma and space, for example
			// Anna, Bob.
			Item item = (Item) adapter.getItem(i);
			names.append(names.length() > 0 ? ", " : "").append(item.getItemName());
		}
		return names.toString();
	}

	/** Counts the rows of a query on the app's database; the connector's writes close it. */
	int count(Supplier<Cursor> query) {
		db.open();
		Cursor c = query.get();
		int n = c.getCount();
		// Only the cursor is closed; the next count opens the connector again anyway.
		c.close();
		return n;
	}

	static void confirm() {
		// Presses the positive button of the latest dialog, then idles so the deletion's result
		// reaches the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void savedContactIsListedAndIsTheOnlyCallerAnnounced() {
		ContactsToSaveRec screen = open(ContactsToSaveRec.class);
		// With nothing stored, the save screen shows a single placeholder row named Default mode.
		assertEquals("Default mode", rows(screen));

		add(screen, anna);
		assertEquals("Contact added", ShadowToast.getTextOfLatestToast());
		assertEquals("Anna", rows(screen));
		// Once a save list exists only its numbers get through: Anna is announced, Bob is not.
		assertNotNull(ring(ANNA));
		assertNull(ring(BOB));
	}

	@Test
	public void eachOtherListStoresWhatItsAnnouncementsObey() {
		// Each screen fills its own table, and each is checked against the matching helper: the
		// ignore list for calls, then the read and ignore lists for SMS.
		add(open(ContactsToIgnoreRec.class), anna);
		assertNull(ring(ANNA));
		assertNotNull(ring(BOB));

		add(open(ContactsToReadSms.class), anna);
		assertNotNull(sms(ANNA, "Hi"));
		assertNull(sms(BOB, "Hi"));

		add(open(ContactsToIgnoreSms.class), anna);
		assertNull(sms(ANNA, "Hi"));
		assertNotNull(sms(BOB, "Hi"));
	}

	@Test
	public void numberOnTheOtherListMovesAcrossAndAListedOneIsRefused() {
		add(open(ContactsToIgnoreRec.class), anna);
		ContactsToSaveRec screen = open(ContactsToSaveRec.class);
		add(screen, anna);
		// Adding a number that is held by the opposite call list removes it there and stores it
		// here, as the two counts confirm.
		assertEquals("Contact moved here from the ignore list", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(() -> db.getContactToSaveRecByNumber(ANNA)));
		assertEquals(0, count(() -> db.getContactToIgnoreRecByNumber(ANNA)));

		// A second add of the same contact is refused and leaves one row.
		add(screen, anna);
		assertEquals("This contact is already on the list", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(() -> db.getContactsToSave()));
	}

	@Test
	public void severalNumbersOfferAChooserAndNoNumberIsRefused() {
		// Carl has two numbers, so the add shows a chooser labelled by type. The chooser keeps the
		// dashes, but the stored number has digits only: 555-2222 is found as 5552222.
		long carl = contacts.addContact("Carl", "555 1111", "555-2222");
		ContactsToSaveRec screen = open(ContactsToSaveRec.class);
		add(screen, carl);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "Mobile: 555 1111", "Mobile: 555-2222" },
				shadowOf(chooser).getItems());
		shadowOf(chooser).clickOnItem(1);
		idle();
		assertEquals(1, count(() -> db.getContactToSaveRecByNumber("5552222")));

		add(screen, contacts.addContact("Dave"));
		assertEquals("This contact has no phone number", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void removingARowAndClearAllEmptyTheTable() {
		// Rows go straight into the database, without the picker.
		db.insertContactToSaveOrIgnore("Anna", ANNA, "save");
		db.insertContactToSaveOrIgnore("Bob", BOB, "save");
		ContactsToSaveRec screen = open(ContactsToSaveRec.class);
		assertEquals("Anna, Bob", rows(screen));

		// Clicking the first row asks for confirmation before Anna is removed.
		screen.getListView().performItemClick(null, 0, 0);
		confirm();
		assertEquals("Bob", rows(screen));
		assertEquals(0, count(() -> db.getContactToSaveRecByNumber(ANNA)));

		screen.findViewById(R.id.clear_all).performClick();
		confirm();
		assertEquals(0, count(() -> db.getContactsToSave()));
	}

	@Test
	public void searchNarrowsTheListAndAnEmptySearchIsRefused() {
		db.insertContactToSaveOrIgnoreSms("Anna", ANNA, "ignore");
		db.insertContactToSaveOrIgnoreSms("Bob", BOB, "ignore");
		ContactsToIgnoreSms screen = open(ContactsToIgnoreSms.class);
		// With the field empty, search only shows a toast.
		screen.findViewById(R.id.search_rec_button).performClick();
		assertEquals("Please enter something first", ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.search_rec_edit)).setText("9876");
		// 9876 matches part of Bob's number, so the list narrows to him.
		screen.findViewById(R.id.search_rec_button).performClick();
		idle();
		assertEquals("Bob", rows(screen));
	}

	@Test
	public void aSecondSearchPairsEachNameWithItsOwnNumber() {
		db.insertContactToSaveOrIgnore("Anna", ANNA, "save");
		db.insertContactToSaveOrIgnore("Bob", BOB, "save");
		// The same two people are put in all four tables. Each screen then searches twice, first
		// 555, which matches both, then Bob, and the first row must still pair Bob with his own
		// number.
		db.insertContactToSaveOrIgnore("Anna", ANNA, "ignore");
		db.insertContactToSaveOrIgnore("Bob", BOB, "ignore");
		db.insertContactToSaveOrIgnoreSms("Anna", ANNA, "save");
		db.insertContactToSaveOrIgnoreSms("Bob", BOB, "save");
		db.insertContactToSaveOrIgnoreSms("Anna", ANNA, "ignore");
		db.insertContactToSaveOrIgnoreSms("Bob", BOB, "ignore");
		for (Class<? extends ListActivity> screenClass : java.util.Arrays.asList(ContactsToSaveRec.class,
				ContactsToIgnoreRec.class, ContactsToReadSms.class, ContactsToIgnoreSms.class)) {
			ListActivity screen = open(screenClass);
			for (String query : new String[] { "555", "Bob" }) {
				((EditText) screen.findViewById(R.id.search_rec_edit)).setText(query);
				screen.findViewById(R.id.search_rec_button).performClick();
				idle();
			}
			Item bob = (Item) screen.getListView().getAdapter().getItem(0);
			// The screen's class name is the assertion message, so a failure names the screen.
			assertEquals(screenClass.getSimpleName(), "Bob " + BOB, bob.getItemName() + " " + bob.getItemNo());
		}
	}
}
