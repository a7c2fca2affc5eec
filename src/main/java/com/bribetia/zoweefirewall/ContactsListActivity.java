/*
 * Shows a checkable list of phone numbers taken from the contacts, the call log or the SMS inbox,
 * chosen by the intent extra "type", and saves the checked ones into the whitelist (type 0) or the
 * blacklist (any other type). A background thread fills phoneList and checkBoxState, then posts
 * MSG_COMPLETED, and the handler attaches the adapter on the UI thread. The row checkbox and the
 * row click both toggle the same shared state: checkBoxState keyed by list position and addList
 * holding the selected beans. The add button inserts each selected number that is not already in
 * the target table, sets result 101 and finishes.
 */
package com.bribetia.zoweefirewall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 读取联系人界面，包括四种可选择的联系人列表
 */
public class ContactsListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * The only message "what" the loader thread sends; the handler ignores any other value.
	 */
	private final int MSG_COMPLETED = 0;
	private ListView listView;
	private View loadingView;//LISTVIEW的进度条
	private View tipsView;//LISTVIEW没有数据时的提示
	private MyAdapter mAdapter;
	private int type;//可选择的联系人类别
	/**
	 * The index in this list is the ListView position, and the same position keys checkBoxState
	 * and checkBoxList.
	 */
	private ArrayList<PersonBean> phoneList = new ArrayList<ContactsListActivity.PersonBean>();//所有可选联系人集合
	private ArrayList<PersonBean> addList = new ArrayList<ContactsListActivity.PersonBean>();//已勾选联系人集合
	private ArrayList<String> phoneNumberList = new ArrayList<String>();//电话号码集合（联系人有可能会有重复，需要去重）
	/**
	 * Holds the CheckBox that getView last bound to each position, so that onItemClick can toggle
	 * the visible box for a tapped row.
	 */
	private HashMap<Integer, CheckBox> checkBoxList = new HashMap<Integer, CheckBox>();
	private HashMap<Integer, Boolean> checkBoxState = new HashMap<Integer, Boolean>();
	/**
	 * This handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there. The adapter is set only after loading ends, so it never reads the
	 * lists while they are still being filled.
	 */
	private Handler mHandler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_COMPLETED) {
				listView.setAdapter(mAdapter);
				loadingView.setVisibility(View.GONE);// 进度条移除
				if(phoneList.isEmpty()) {
					tipsView.setVisibility(View.VISIBLE);
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取消标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contacts_list);
		// A missing extra gives 0, which means contacts as the source and the whitelist as the
		// target.
		type = getIntent().getIntExtra("type", 0);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_contacts);
		// Types 0 and 1 share a title and a data source. They differ only in the table that
		// onClick writes to.
		if (type == 0 || type == 1) {
			tvTitle.setText(getString(R.string.array_blacklist_item2));
		} else if (type == 2) {
			tvTitle.setText(getString(R.string.array_blacklist_item3));
		} else if (type == 3) {
			tvTitle.setText(getString(R.string.array_blacklist_item4));
		}
		findViewById(R.id.textView_add_contactslist).setOnClickListener(this);
		findViewById(R.id.textView_cancel_contactslist).setOnClickListener(this);
		loadingView = findViewById(R.id.progressBar_contactlist);
		tipsView = findViewById(R.id.textView_contactslist);
		listView = (ListView) findViewById(R.id.listView_contactslist);
		mAdapter = new MyAdapter();
		loadTask();
		listView.setOnItemClickListener(this);
	}
	/**
	 * 建立一个线程分别读取不同的页面数据
	 */
	private void loadTask() {
		// The queries run off the UI thread. With a type outside 0–3 no loader runs, the list
		// stays empty and the handler shows tipsView.
		new Thread() {
			public void run() {
				Message msg = mHandler.obtainMessage();
				if (type == 0 || type == 1) {
					loadFromContacts();
				} else if (type == 2) {
					loadFromCallLogList();
				} else if (type == 3) {
					loadFromMessageList();
				}
				msg.what = MSG_COMPLETED;
				msg.sendToTarget();

			};
		}.start();
	}
	/**
	 * 从系统联系人里获得所有列表
	 */
	private void loadFromContacts() {
		phoneList.clear();
		addList.clear();
		checkBoxState.clear();
		Cursor cursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, null);
		// A null or empty cursor leaves all lists empty, and the cursor is still closed below when
		// it is non-null.
		if (cursor != null && cursor.getCount() > 0) {
			int i = 0;
			// No dedupe is done here, unlike the call log and SMS loaders, so a number stored on
			// two contact rows is listed twice.
			while (cursor.moveToNext()) {
				String phone = cursor.getString(1);
				if (TextUtils.isEmpty(phone))
					continue;
				String name = cursor.getString(0);
				phoneList.add(new PersonBean(name, phone));
				// i is incremented only for kept rows, so each key equals that bean's index in
				// phoneList; for example, a skipped blank row at cursor row 2 makes cursor row 3
				// key 2.
				checkBoxState.put(i++, false);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	/**
	 * 通话记录中获得所有列表
	 */
	private void loadFromCallLogList() {

		phoneList.clear();
		addList.clear();
		checkBoxState.clear();
		phoneNumberList.clear();
		// 构造要查询的列名
		String[] projection = new String[] { CallLog.Calls.NUMBER,
				CallLog.Calls.CACHED_NAME };
		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null,
				null, null);
		if (cursor != null && cursor.getCount() > 0) {
			int i = 0;
			while (cursor.moveToNext()) {
				String phone = cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.NUMBER));
				if (TextUtils.isEmpty(phone))
					continue;
				String name = cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.CACHED_NAME));
				// Matching is an exact string comparison with a linear scan, so the first cursor
				// row for a number wins and its name is kept. "+8613..." and "13..." count as
				// different numbers.
				if (!phoneNumberList.contains(phone)) {
					phoneNumberList.add(phone);
					phoneList.add(new PersonBean(name, phone));
					checkBoxState.put(i++, false);
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	/**
	 * 从信息库中获得所有列表
	 */
	private void loadFromMessageList() {
		phoneList.clear();
		addList.clear();
		checkBoxState.clear();
		phoneNumberList.clear();
		Uri CONTENT_URI = Uri.parse("content://sms/inbox");
		// 构造要查询的列名
		String[] projection = new String[] { "address", "person" };
		Cursor cursor = getContentResolver().query(CONTENT_URI, projection, null,
				null, null);
		if (cursor != null && cursor.getCount() > 0) {
			int i = 0;
			while (cursor.moveToNext()) {
				String phone = cursor.getString(cursor
						.getColumnIndex("address"));
				if (TextUtils.isEmpty(phone))
					continue;
				String name="";
				// Looks up a display name with an exact NUMBER match for every message, including
				// repeats of a number already listed. With no match, name stays "", and the
				// adapter then shows the number alone.
				Cursor contactCursor = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
						ContactsContract.CommonDataKinds.Phone.NUMBER+"=?",
						new String[]{phone},
						null);
				if(contactCursor!=null&&contactCursor.getCount()>0){
					if (contactCursor.moveToNext()) {
						name = contactCursor.getString(0);
					}
				}
				if (contactCursor != null) {
					contactCursor.close();
				}
				if (!phoneNumberList.contains(phone)) {
					phoneNumberList.add(phone);
					phoneList.add(new PersonBean(name, phone));
					checkBoxState.put(i++, false);
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textView_cancel_contactslist:
			finish();
			break;
		case R.id.textView_add_contactslist:
			// With nothing selected, a toast is shown and the screen stays open.
			if (addList.isEmpty()) {
				Toast.makeText(this,
						getString(R.string.context_toast_addcontacts),
						Toast.LENGTH_SHORT).show();
				return;
			}
			for (int i = 0; i < addList.size(); i++) {
				String name = addList.get(i).name;
				String phone = addList.get(i).phone;
				Uri uri;
				if(type == 0) {
					uri = Uri.parse("content://com.bribetia.zoweefirewall/whitelist");
				} else {
					uri = Uri.parse("content://com.bribetia.zoweefirewall/blacklist");
				}
				Cursor cursor = getContentResolver().query(uri, null,
						"phone_number=?", new String[] { phone },
						null);
				// A number already present keeps its existing row and name. Only absent numbers
				// are inserted.
				if (cursor.getCount() == 0) {// 如果数据库不存在，则添加
					ContentValues values = new ContentValues();
					values.put("phone_number", phone);
					values.put("contact_name", name);
					getContentResolver().insert(uri, values);
				}
				cursor.close();
			}
			Toast.makeText(this,
					getResources().getString(R.string.title_add_sucess),
					Toast.LENGTH_SHORT).show();
			Intent data = new Intent();
			// The result code 101 and an empty intent tell the caller that rows were added.
			setResult(101, data);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Each getView inflates a new row instead of reusing convertView. The checkbox state is
	 * restored from checkBoxState, and the box is registered in checkBoxList so row clicks can
	 * reach it.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return phoneList.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = getLayoutInflater().inflate(
					R.layout.item_listview_contactslist, null);
			TextView tvName = (TextView) view.findViewById(R.id.tv_name_contactslist);
			TextView tvPhone = (TextView) view.findViewById(R.id.tv_phone_contactslist);
			TextView tvPhone2 = (TextView) view.findViewById(R.id.tv_phone_contactslist2);
			View contentView = view.findViewById(R.id.contentLayout1);
			final CheckBox check = (CheckBox) view
					.findViewById(R.id.checkBox_contactslist);
			// The unboxing is sound because every loader puts a false entry for each index it adds
			// to phoneList.
			check.setChecked(checkBoxState.get(position));
			checkBoxList.put(position, check);
			//如果名字与电话号码相同，及名字为空视为无名字
			if(phoneList.get(position).phone.equals(phoneList.get(position).name)
					||TextUtils.isEmpty(phoneList.get(position).name)) {
				// TextUtils.isEmpty also catches a null CACHED_NAME from the call log. phone is
				// never null here because the loaders skip empty numbers.
				contentView.setVisibility(View.INVISIBLE);
				tvPhone2.setVisibility(View.VISIBLE);
			
			} else {
				contentView.setVisibility(View.VISIBLE);
				tvPhone2.setVisibility(View.INVISIBLE);
			}
			tvName.setText(phoneList.get(position).name);
			tvPhone.setText(phoneList.get(position).phone);
			tvPhone2.setText(phoneList.get(position).phone);
			// The click has already flipped the box by the time onClick runs, so isChecked() is
			// the new state. remove works by identity, since PersonBean does not override equals.
			check.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (check.isChecked()) {
						addList.add(phoneList.get(position));
						checkBoxState.put(position, true);
					} else {
						addList.remove(phoneList.get(position));
						checkBoxState.put(position, false);
					}
				}
			});
			return view;
		}

	}

	/**
	 * One listed number with its display name. The name may be null (call log) or "" (SMS without
	 * a contact match).
	 */
	private class PersonBean {
		String name;
		String phone;

		public PersonBean(String name, String phone) {
			this.name = name;
			this.phone = phone;
		}
	}

	/**
	 * Keeps the box, checkBoxState and addList in step, the same way the checkbox's own listener
	 * does. It depends on getView having stored the box for this position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//listview的每条记录为一个contentLayout,含checkbox、名字和电话号码
		//如果checkbox已经勾选，则操作取消其勾选状态
		//如果checkbox未勾选，则将其勾选
		if (checkBoxList.get(position).isChecked()) {
			checkBoxList.get(position).setChecked(false);
			checkBoxState.put(position, false);
			addList.remove(phoneList.get(position));
		} else {
			checkBoxList.get(position).setChecked(true);
			checkBoxState.put(position, true);
			addList.add(phoneList.get(position));
		}
	}
}
