/*
 * Stand-in for the phone's own contacts, call-log and SMS-inbox providers, which Robolectric does
 * not serve. It is not the device's code: it keeps the rows inserted into it in an in-memory SQLite
 * database, one table for each uri's last path segment (phones, calls, inbox), with the columns the
 * app reads. The tests and the start register it; the app never does.
 */
package devicestub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class PhoneProviderStub extends ContentProvider {

	private SQLiteDatabase db;

	/** Serves content://com.android.contacts/data/phones, content://call_log/calls and content://sms/inbox. */
	public static void register() {
		for (String authority : new String[] { "com.android.contacts", "call_log", "sms" }) {
			Robolectric.setupContentProvider(PhoneProviderStub.class, authority);
		}
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, data1 TEXT)");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, type INTEGER)");
		db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, person TEXT, body TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(uri.getLastPathSegment(), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete(uri.getLastPathSegment(), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Every update throws here, while the device's contacts, call-log and SMS providers accept
		// updates.
		throw new UnsupportedOperationException("the app never updates the phone's providers");
	}

	@Override
	public String getType(Uri uri) {
		// Gives no MIME type for any uri, unlike the device providers, which name one per uri.
		return null;
	}
}
