/*
 * Tests FireWallProvider through the ContentResolver: the basic operations, the rule that one
 * number is on one list only, and change notifications. BLACK, WHITE, numbers and column are also
 * used by the other test classes to seed and read the tables.
 */
package com.bribetia.zoweefirewall;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FireWallProviderTest {

	static final Uri BLACK = Uri.parse("content://com.bribetia.zoweefirewall/blacklist");
	static final Uri WHITE = Uri.parse("content://com.bribetia.zoweefirewall/whitelist");
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private Uri add(Uri list, String phone, String name) {
		ContentValues values = new ContentValues();
		values.put("phone_number", phone);
		values.put("contact_name", name);
		return resolver.insert(list, values);
	}

	/** The list's numbers, in insertion order. */
	static String numbers(Uri list) {
		return column(list, "phone_number");
	}

	/** One column of every row, in insertion order. */
	static String column(Uri uri, String name) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
				new String[] { name }, null, null, "_id");
		StringBuilder sb = new StringBuilder();
		while (cursor.moveToNext()) {
			sb.append(sb.length() == 0 ? "" : " ").append(cursor.getString(0));
		}
		cursor.close();
		return sb.toString();
	}

	@Test
	public void insertQueryUpdateAndDelete() {
		Uri first = add(BLACK, "111", "Ann");
		add(BLACK, "222", "Bob");
		// The first row gets id 1, which is appended to the list URI.
		assertEquals(BLACK + "/1", first.toString());

		Cursor cursor = resolver.query(BLACK, new String[] { "contact_name" }, "phone_number=?",
				new String[] { "222" }, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("Bob", cursor.getString(0));
		cursor.close();

		ContentValues values = new ContentValues();
		values.put("contact_name", "Eve");
		// Both the update and the delete report one affected row, which proves the update matched
		// "111" and renamed it to "Eve".
		assertEquals(1, resolver.update(BLACK, values, "phone_number=?", new String[] { "111" }));
		assertEquals(1, resolver.delete(BLACK, "contact_name=?", new String[] { "Eve" }));
		assertEquals("222", numbers(BLACK));
	}

	@Test
	public void aNumberLivesInOneListOnly() {
		add(BLACK, "111", null);
		add(BLACK, "222", null);
		add(WHITE, "111", null);
		assertEquals("222", numbers(BLACK));
		assertEquals("111", numbers(WHITE));
		add(BLACK, "111", null);
		assertEquals("", numbers(WHITE));
	}

	@Test
	public void observersHearEachChange() {
		final int[] changes = { 0 };
		// The count is read right after each write without idling, so the callback is expected to
		// arrive synchronously here.
		resolver.registerContentObserver(BLACK, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		add(BLACK, "111", null);
		add(WHITE, "333", null);
		// The whitelist insert notifies only WHITE, so the observer on BLACK counts 1.
		assertEquals(1, changes[0]);
		// A delete with null selection clears the whole table and notifies once more.
		resolver.delete(BLACK, null, null);
		assertEquals(2, changes[0]);
	}
}
