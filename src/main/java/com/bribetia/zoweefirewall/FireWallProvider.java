/*
 * Exposes the three tables of DataBaseHelper through one content URI each, taking the table name
 * from the last path segment. query, insert, update and delete are passed straight to SQLite. Each
 * successful write notifies observers of the URI it was called with. The helper is created in
 * onCreate, and every call asks it for a database.
 */
package com.bribetia.zoweefirewall;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Serves DataBaseHelper's tables as content://com.bribetia.zoweefirewall/{blacklist,whitelist,interceptlist}.
 */
public class FireWallProvider extends ContentProvider {

	/**
	 * Only these names are accepted as tables, so no other text from a URI ever reaches SQL as a
	 * table name.
	 */
	private static final List<String> TABLES = Arrays.asList("blacklist", "whitelist", "interceptlist");
	private DataBaseHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new DataBaseHelper(getContext());
		return true;
	}

	// The table is the uri's path.
	private String getTable(Uri uri) {
		// Only the bare table URI works: for ".../blacklist/1", which insert returns, the last
		// segment is "1" and the call throws.
		String table = uri.getLastPathSegment();
		if (!TABLES.contains(table)) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query(getTable(uri), projection,
				selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(getTable(uri), null, values);
		// SQLite's insert returns -1 on failure; that case yields null and sends no change
		// notification.
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(getTable(uri), values,
				selection, selectionArgs);
		// Observers are notified even when no row matched and count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(getTable(uri), selection,
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
