/*
 * Serves the app's contact queries from a static in-memory list instead of a real address book. A
 * query on the phone data URI returns one row holding the number of the person whose list index is
 * the first selection argument. Any other URI returns every person as a contact, with the list
 * index as its id and a phone always present. Writes are refused, so the list changes only through
 * the field.
 */
package quamelor.explore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's address book for tests: a provider of ContactsContract's contacts and phones, one
 * number a contact. Register with Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY).
 */
public class AddressBook extends ContentProvider {

    /**
     * Each entry is {display name, phone number}, and its list index serves as the contact id. The
     * list is static and outlives a test, so callers clear it before filling it.
     */
    static final List<String[]> PEOPLE = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // This is a prefix match, so sub-paths of the phone URI land here too. The selection is
        // ignored and only args[0] is read, as an index: args {"1"} returns PEOPLE.get(1)[1]. A
        // non-numeric or out-of-range argument throws.
        if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            phones.addRow(new Object[]{PEOPLE.get(Integer.parseInt(args[0]))[1]});
            return phones;
        }
        MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
        for (int i = 0; i < PEOPLE.size(); i++) {
            // The id is the index as text, so a phone query's args[0] maps back to this row.
            // HAS_PHONE_NUMBER is always "1", since every entry carries a number.
            contacts.addRow(new Object[]{String.valueOf(i), PEOPLE.get(i)[0], "1"});
        }
        return contacts;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
