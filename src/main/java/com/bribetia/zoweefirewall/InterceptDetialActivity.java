/*
 * Shows the intercepted calls or messages recorded for one phone number and one intercept type,
 * both passed in as the intent extras "phone" and "type". onCreate looks the number up in the
 * contacts provider so a contact name can be shown instead of the bare number. queryDataBase then
 * fills two parallel lists, formatted times and message contents, from the interceptlist content
 * provider, newest first. The inner adapter reads both lists by position, so they are filled
 * before the adapter is set and are kept the same length.
 */
package com.bribetia.zoweefirewall;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class InterceptDetialActivity extends Activity {

	/**
	 * 电话号码
	 */
	private String phone;
	/**
	 * 拦截类型
	 */
	private String type;
	/**
	 * 拦截消息的时间 的集合
	 */
	private ArrayList<String> timeList = new ArrayList<String>();
	/**
	 * 被拦截消息的内容
	 */
	private ArrayList<String> contentList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intercept_detial);
		// actionbar的设置
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.actionbar_title5);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// 获取传递过来的手机号码
		phone = getIntent().getStringExtra("phone");
		// 获取传递过来拦截的类型
		type = getIntent().getStringExtra("type");

		ListView listView = (ListView) findViewById(R.id.listView_detial);
		TextView tvName = (TextView) findViewById(R.id.tv_name_detial);

		// 判断联系人集合中是否存在该电话号码
		Cursor cursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
				ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
				new String[] { phone }, null);

		// 如果存在该电话号码,将该电话号码对应的姓名显示在界面上
		if (cursor != null && cursor.getCount() > 0) {
			// Only the first matching contact row is used, so a number saved under several
			// contacts shows whichever name the provider returns first.
			if (cursor.moveToNext()) {
				tvName.setText(cursor.getString(0));
			}
			cursor.close();
		} else { // 否则,将电话号码直接显示在界面上
			// Closed here too, because a cursor with zero rows is still open.
			if (cursor != null) {
				cursor.close();
			}
			tvName.setText(phone);
		}

		// 从数据库中查询数据
		queryDataBase();

		// ListView的适配器
		listView.setAdapter(new MyAdapter());
	}

	@SuppressLint("SimpleDateFormat")
	// 操作数据库,通过电话号码和拦截的类型相同的条件将数据查询出来
	private void queryDataBase() {
		// Rows must match both the number and the type exactly, and they are sorted by
		// intercept_time in descending order, so the list starts with the most recent intercept.
		Uri uri = Uri.parse("content://com.bribetia.zoweefirewall/interceptlist");
		Cursor cursor = getContentResolver().query(uri,
				new String[] { "intercept_time", "intercept_content" }, "phone_number=? and intercept_type=?",
				new String[] { phone, type }, "intercept_time DESC");
		SimpleDateFormat format = new SimpleDateFormat(getString(R.string.format_date));

		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				// intercept_time is stored as text holding epoch milliseconds; it is parsed to a
				// long and formatted with the format_date pattern before display.
				String time = cursor.getString(cursor.getColumnIndex("intercept_time"));
				String content = cursor.getString(cursor.getColumnIndex("intercept_content"));

				// 格式化时间
				time = format.format(new Date(Long.parseLong(time)));

				// 将数据添加到相应的集合中
				timeList.add(time);
				// Both lists get one entry in each loop pass, so index i in timeList always
				// belongs to the same row as index i in contentList.
				contentList.add(content);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar's up arrow closes this screen and returns to the previous one.
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return timeList.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and a new row is inflated only when none is offered.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_listview_interceptdetial, null);
			}

			TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time_detial);
			TextView tvType = (TextView) convertView.findViewById(R.id.tv_type_detial);
			TextView tvContent = (TextView) convertView.findViewById(R.id.tv_content_detial);

			// 根据拦截类型 显示不同的类型
			if ("1".equals(type)) {
				tvType.setText(getString(R.string.title_type_detial_call));
				tvContent.setVisibility(View.GONE);
			} else {
				tvType.setText(getString(R.string.title_type_detial_sms));
				tvContent.setVisibility(View.VISIBLE);
			}

			tvTime.setText(timeList.get(position));
			tvContent.setText(contentList.get(position));

			return convertView;
		}

	}

}
