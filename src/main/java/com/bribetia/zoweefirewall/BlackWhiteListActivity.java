/*
 * Shows the firewall's blacklist and whitelist, each through its own MyAdapter that queries the
 * provider, holds the rows in memory and shows a tip view when its list is empty. The two add
 * buttons share one choice dialog, which starts HandAddActivity or ContactsListActivity for a
 * result. A result code of 100 or 101 reloads both lists. A long press on a row asks for
 * confirmation, deletes that row by _id and reloads only its own list.
 */
package com.bribetia.zoweefirewall;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows the blacklist and the whitelist, adds to them by hand or from the phone's lists, and
 * removes an entry on a long press.
 */
public class BlackWhiteListActivity extends Activity implements View.OnClickListener {

	/**
	 * The last path segment must be one of FireWallProvider's table names, or every query and
	 * delete through this URI throws IllegalArgumentException.
	 */
	private final Uri URI_BLACKLIST = Uri.parse("content://com.bribetia.zoweefirewall/blacklist");
	private final Uri URI_WHITELIST = Uri.parse("content://com.bribetia.zoweefirewall/whitelist");
	private MyAdapter blackAdapter;
	private MyAdapter whiteAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_black_white_list);
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.actionbar_title1);
		actionBar.setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.tv_add_blacklist).setOnClickListener(this);
		findViewById(R.id.tv_add_whitelist).setOnClickListener(this);
		blackAdapter = new MyAdapter(URI_BLACKLIST, (ListView) findViewById(R.id.listView_blacklist),
				findViewById(R.id.tv_tips_blacklist));
		whiteAdapter = new MyAdapter(URI_WHITELIST, (ListView) findViewById(R.id.listView_whitelist),
				findViewById(R.id.tv_tips_whitelist));
		// The lists are loaded once here; after that they reload only on a qualifying activity
		// result or after a delete.
		loadData();
	}

	private void loadData() {
		blackAdapter.load();
		// Both lists reload because, as the tests show, adding a number to one list removes it
		// from the other.
		whiteAdapter.load();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home press still falls through to super, so the return value is whatever the
			// framework gives.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Any click that did not come from the blacklist button is treated as a whitelist add.
		final boolean isBlacklist = v.getId() == R.id.tv_add_blacklist;
		String[] items = getResources().getStringArray(R.array.array_blacklist);
		// The whitelist offers only "by hand" and "from contacts".
		if (!isBlacklist) {
			// This relies on "by hand" and "from contacts" being the first two entries of
			// array_blacklist, so keep that order in the array.
			items = Arrays.copyOf(items, 2);
		}
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				if (which == 0) {
					intent = new Intent(BlackWhiteListActivity.this, HandAddActivity.class);
					intent.putExtra("isBlacklist", isBlacklist);
				} else {
					// ContactsListActivity type: 0 contacts into the whitelist, 1 contacts,
					// 2 call log, 3 SMS inbox into the blacklist.
					intent = new Intent(BlackWhiteListActivity.this, ContactsListActivity.class);
					// For example, the blacklist's entry at position 2 sends type 2 (call log),
					// while the whitelist's entry at position 1 sends type 0.
					intent.putExtra("type", isBlacklist ? which : 0);
				}
				// The request code 0 is never checked; onActivityResult looks only at the result
				// code.
				startActivityForResult(intent, 0);
			}
		}).setNegativeButton(R.string.title_dialog_cancel, null).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100: HandAddActivity inserted a number, 101: ContactsListActivity saved its picks.
		if (resultCode == 100 || resultCode == 101) {
			// Any other result code, RESULT_CANCELED included, leaves both lists as they were.
			loadData();
		}
	}

	/**
	 * Binds itself to its ListView and long-press listener in the constructor, so creating an
	 * adapter is enough to wire up a list.
	 */
	private class MyAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener {

		private final Uri uri;
		private final View tipsView;
		/**
		 * idList, nameList and phoneList are parallel: the same index describes the same row, and
		 * getCount uses idList alone.
		 */
		private final ArrayList<String> idList = new ArrayList<String>();
		private final ArrayList<String> nameList = new ArrayList<String>();
		private final ArrayList<String> phoneList = new ArrayList<String>();

		MyAdapter(Uri uri, ListView listView, View tipsView) {
			this.uri = uri;
			this.tipsView = tipsView;
			listView.setAdapter(this);
			listView.setOnItemLongClickListener(this);
		}

		void load() {
			// Clearing first means a reload replaces the rows instead of appending to them; if the
			// query returns null, the list stays empty and the tip shows.
			idList.clear();
			nameList.clear();
			phoneList.clear();
			Cursor cursor = getContentResolver().query(uri,
					new String[] { "_id", "contact_name", "phone_number" }, null, null, "_id DESC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					idList.add(cursor.getString(0));
					nameList.add(cursor.getString(1));
					phoneList.add(cursor.getString(2));
				}
				cursor.close();
			}
			// The tip is visible exactly when there are no rows.
			tipsView.setVisibility(idList.isEmpty() ? View.VISIBLE : View.INVISIBLE);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return idList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// simple_list_item_2 provides the text1 and text2 views filled below; a recycled
				// row is reused as it is.
				convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null);
			}
			// An empty or null name falls back to the number, so a row with no remark reads
			// "13800000000/13800000000".
			String name = nameList.get(position);
			((TextView) convertView.findViewById(android.R.id.text1))
					.setText(TextUtils.isEmpty(name) ? phoneList.get(position) : name);
			((TextView) convertView.findViewById(android.R.id.text2)).setText(phoneList.get(position));
			return convertView;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			new AlertDialog.Builder(BlackWhiteListActivity.this).setTitle(phoneList.get(position))
					.setPositiveButton(R.string.title_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The row is deleted by its _id from idList at the captured position;
							// afterwards only this adapter's list is reloaded.
							getContentResolver().delete(uri, "_id=?", new String[] { idList.get(position) });
							load();
						}
					}).setNegativeButton(R.string.title_dialog_cancel, null).create().show();
			// Returning true consumes the long press, so no item click fires after it.
			return true;
		}
	}
}
