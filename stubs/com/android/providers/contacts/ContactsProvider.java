// Stand-in for the phone's contacts provider, which the Robolectric host lacks. It holds only the
// contacts that a test or run adds, answers PhoneLookup by number and the Phone rows, and has no
// photos. Register it with Robolectric.setupContentProvider(ContactsProvider.class,
// ContactsContract.AUTHORITY); the manifest does not declare it.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    private static final String[] PHONE_COLUMNS = {
            Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME, Phone.TYPE, Phone.CONTACT_ID };

    /** One row per number, in PHONE_COLUMNS' order; its _id is the contact's, as PhoneLookup gives. */
    private final List<Object[]> phones = new ArrayList<Object[]>();
    private long lastContactId;

    /** Adds a contact with one phone row per number, all of TYPE_MOBILE; returns its id. */
    public long addContact(String name, String... numbers) {
        long contactId = ++lastContactId;
        for (String number : numbers) {
            phones.add(new Object[] { contactId, number, name, Phone.TYPE_MOBILE, contactId });
        }
        return contactId;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String[] columns = projection != null ? projection : PHONE_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        if (segments.size() == 2 && segments.get(0).equals("phone_lookup")) {
            for (Object[] phone : phones) {
                if (PhoneNumberUtils.compare((String) phone[1], segments.get(1))) {
                    cursor.addRow(row(phone, columns));
                    break;
                }
            }
        } else if (segments.size() == 2 && segments.get(0).equals("data")
                && segments.get(1).equals("phones")) {
            for (Object[] phone : phones) {
                if (selectionArgs == null || String.valueOf(phone[4]).equals(selectionArgs[0])) {
                    cursor.addRow(row(phone, columns));
                }
            }
        }
        return cursor;
    }

    /** Picks the asked columns of a phone row. */
    private static Object[] row(Object[] phone, String[] columns) {
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            for (int j = 0; j < PHONE_COLUMNS.length; j++) {
                if (PHONE_COLUMNS[j].equals(columns[i])) {
                    values[i] = phone[j];
                }
            }
        }
        return values;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts are dropped and give null in this stub, unlike the phone's contacts provider, which
     * stores the row and returns its uri. Add contacts with addContact.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
