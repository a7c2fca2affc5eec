/*
 * Shows intercepted calls and SMS as two pages of a ViewPager, with one list per type. Each resume
 * starts a worker thread that reads the intercept list provider newest first and looks up a
 * contact name for each number. It groups rows by number, keeping one entry per number and
 * counting its repeats. It then posts the results to the main thread, where they replace the lists
 * and maps the adapters read. A completion message follows, which refreshes the adapters and
 * switches the loading and empty views. Deleting from the options menu or the long-press dialog
 * removes provider rows and runs the load again.
 */
package com.bribetia.zoweefirewall;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class InterceptRecordActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

	private final int ID_DIALOG = 1000;
	/**
	 * Value of Message.what that loadingTask sends once LoadData returns; the handler acts on no
	 * other value.
	 */
	private final int MSG_COMPLETED = 0;
	/**
	 * Provider URI used for the query in LoadData and for both kinds of delete.
	 */
	private final String URI_INTERCEPTLIST = "content://com.bribetia.zoweefirewall/interceptlist";
	/**
	 * Values of the intercept_type column. LoadData sends any value other than TYPE_CALL to the
	 * SMS list.
	 */
	private final String TYPE_CALL = "1";
	private final String TYPE_SMS = "2";
	private View indicatorCall;
	private View indicatorSms;
	private ViewPager mViewPager;
	private ArrayList<View> pagers = new ArrayList<View>();
	/**
	 * Index of the visible page, kept by onPageSelected. Long-press and per-record delete read it
	 * to choose the list and the type, not the view that was pressed.
	 */
	private int mCurrentPager = 0;
	private View tipsCall;
	private View tipsSms;
	private View loadingCallView;
	private View loadingSmsView;
	/**
	 * Owned by the activity and passed by reference to the adapters. They are only replaced,
	 * through clear/addAll, on the main thread in the runnable posted by LoadData.
	 */
	private ArrayList<Interceptions> callInterceptions = new ArrayList<Interceptions>();
	private ArrayList<Interceptions> smsInterceptions = new ArrayList<Interceptions>();
	private MyListViewAdapter callAdapter;
	private MyListViewAdapter smsAdapter;
	/**
	 * Number of intercepted records per phone number, per type. getView unboxes the entry for each
	 * row's phone, which works because each list entry's key is added in the same pass and the
	 * same runnable.
	 */
	private HashMap<String, Integer> interceptTimesCall = new HashMap<String, Integer>();
	private HashMap<String, Integer> interceptTimesSms = new HashMap<String, Integer>();
	/**
	 * Created with the activity on the main thread, so both the completion message and LoadData's
	 * posted runnable run there, in the order they were queued.
	 */
	private Handler mHandler = new Handler() {

		@SuppressLint("HandlerLeak")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			// By now the posted runnable has already swapped in the new data, so notifying the
			// adapters and checking isEmpty reflect this load.
			if (msg.what == MSG_COMPLETED) {
				callAdapter.notifyDataSetChanged();
				smsAdapter.notifyDataSetChanged();
				loadingCallView.setVisibility(View.INVISIBLE);
				loadingSmsView.setVisibility(View.INVISIBLE);
				if (callInterceptions.isEmpty()) {
					tipsCall.setVisibility(View.VISIBLE);
				} else {
					tipsCall.setVisibility(View.INVISIBLE);
				}
				if (smsInterceptions.isEmpty()) {
					tipsSms.setVisibility(View.VISIBLE);
				} else {
					tipsSms.setVisibility(View.INVISIBLE);
				}
			}
		};
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercept_record);
        initialUI();
        InterceptService.resetInterceptTimes();
    }

	/**
	 * 初始化界面
	 */
	private void initialUI() {
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.actionbar_title3);
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	// ViewPager indicator
    	findViewById(R.id.tv_intercept_call).setOnClickListener(this);
    	findViewById(R.id.tv_intercept_sms).setOnClickListener(this);
    	// main content
    	indicatorCall = findViewById(R.id.tv_indicator_call);
    	indicatorSms = findViewById(R.id.tv_indicator_sms);
    	mViewPager = (ViewPager) findViewById(R.id.pager_record);
    	// Inflated with no parent; MyViewPagerAdapter attaches them to the pager itself.
    	View viewCall = getLayoutInflater().inflate(R.layout.layout_pager_intercept_call, null);
    	View viewSms = getLayoutInflater().inflate(R.layout.layout_pager_intercept_sms, null);
    	pagers.add(viewCall);
    	pagers.add(viewSms);
    	mViewPager.setAdapter(new MyViewPagerAdapter());
    	mViewPager.setOnPageChangeListener(this);
    	ListView listViewCall = (ListView) viewCall.findViewById(R.id.listView_intercept_call);
    	ListView listViewSms = (ListView) viewSms.findViewById(R.id.listView_intercept_sms);
    	// listview item click listener
    	listViewCall.setOnItemClickListener(itemListenerCall);
    	listViewSms.setOnItemClickListener(itemListenerSms);
    	// listview item long click listener
    	listViewCall.setOnItemLongClickListener(this);
    	listViewSms.setOnItemLongClickListener(this);

    	// The adapters share the same list objects that LoadData's result is copied into on the
    	// main thread, so notifyDataSetChanged is enough to show new data.
    	callAdapter = new MyListViewAdapter(callInterceptions, true);
    	smsAdapter = new MyListViewAdapter(smsInterceptions, false);
    	listViewCall.setAdapter(callAdapter);
    	listViewSms.setAdapter(smsAdapter);

    	// The tips views are shown only when a finished load leaves their list empty; the spinners
    	// are hidden after every load.
    	tipsCall = viewCall.findViewById(R.id.tv_tips_call);
    	tipsSms = viewSms.findViewById(R.id.tv_tips_sms);
    	loadingCallView = viewCall.findViewById(R.id.progressBar_intercept_call);
    	loadingSmsView = viewSms.findViewById(R.id.progressBar_intercept_sms);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on each resume, so the lists are current after returning from the detail screen
		// or another activity.
		loadingTask();
	}
	
	private void loadingTask() {
		// Spinners go up before the thread starts and are only hidden by the MSG_COMPLETED
		// handler.
		loadingCallView.setVisibility(View.VISIBLE);
		loadingSmsView.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				// The message is obtained first but enqueued only after LoadData returns. By then
				// LoadData's post is already in the queue, so the data swap runs before the
				// refresh.
				android.os.Message message = mHandler.obtainMessage();
				LoadData();
				message.what = MSG_COMPLETED;
				message.sendToTarget();
			};
		}.start();
	}
	
	/**
	 * 从ContentProvider加载数据，并且查询号码所对应的联系人名字
	 */
	@SuppressLint("SimpleDateFormat") private void LoadData() {
        Uri uri = Uri.parse(URI_INTERCEPTLIST);
        // Sorting by intercept_time DESC means the first row met for a number is its newest, and
        // that row becomes the list entry.
        Cursor cursor = getContentResolver().query(uri, null, null, null, "intercept_time DESC");
        // displayName is declared once outside the loop; each row sets it again, either from the
        // contact lookup or from the number itself.
        String phone, time, type, content, displayName = "";
        // Filled here on the worker thread, then handed to the lists that the adapters read on the
        // main thread.
        final ArrayList<Interceptions> callInterceptions = new ArrayList<Interceptions>();
        final ArrayList<Interceptions> smsInterceptions = new ArrayList<Interceptions>();
        final HashMap<String, Integer> interceptTimesCall = new HashMap<String, Integer>();
        final HashMap<String, Integer> interceptTimesSms = new HashMap<String, Integer>();
        SimpleDateFormat format = new SimpleDateFormat(getString(R.string.format_date));
        if (cursor != null && cursor.getCount() > 0) {
        	while (cursor.moveToNext()) {
        		phone = cursor.getString(cursor.getColumnIndex("phone_number"));
        		time = cursor.getString(cursor.getColumnIndex("intercept_time"));
        		type = cursor.getString(cursor.getColumnIndex("intercept_type"));
        		content = cursor.getString(cursor.getColumnIndex("intercept_content"));
				// query contact name
				Cursor query = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[] { phone }, null);
				if (query != null && query.getCount() > 0) {
					if (query.moveToNext()) {
						displayName = query.getString(0);
					}
					query.close();
				} else {
					if (query != null) {
						query.close();
					}
					displayName = phone;
				}
				// intercept_time is read as epoch milliseconds in text; a non-numeric value makes
				// Long.parseLong throw on this worker thread.
				time = format.format(new Date(Long.parseLong(time)));
        		// 如果拦截类型是通话
        		if (TYPE_CALL.equals(type)) {
        			// intercept times
        			if (interceptTimesCall.containsKey(phone)) {
        				int times = interceptTimesCall.get(phone);
        				interceptTimesCall.put(phone, ++times);
        			} else {
        				interceptTimesCall.put(phone, 1);
        				callInterceptions.add(new Interceptions(phone, displayName, time, type, content));
        			}
        		} else {
        			// intercept times
        			if (interceptTimesSms.containsKey(phone)) {
        				int times = interceptTimesSms.get(phone);
        				interceptTimesSms.put(phone, ++times);
        			} else {
        				interceptTimesSms.put(phone, 1);
        				smsInterceptions.add(new Interceptions(phone, displayName, time, type, content));
        			}
        		}
        	}
        }
        if (cursor != null) {
        	cursor.close();
        }
        // The lists are built as locals and copied into the fields on the main thread, so the
        // adapters never see a list being filled.
        mHandler.post(new Runnable() {
        	public void run() {
        		// The locals shadow the fields, hence the qualified InterceptRecordActivity.this.
        		InterceptRecordActivity.this.callInterceptions.clear();
        		InterceptRecordActivity.this.callInterceptions.addAll(callInterceptions);
        		InterceptRecordActivity.this.smsInterceptions.clear();
        		InterceptRecordActivity.this.smsInterceptions.addAll(smsInterceptions);
        		InterceptRecordActivity.this.interceptTimesCall.clear();
        		InterceptRecordActivity.this.interceptTimesCall.putAll(interceptTimesCall);
        		InterceptRecordActivity.this.interceptTimesSms.clear();
        		InterceptRecordActivity.this.interceptTimesSms.putAll(interceptTimesSms);
        	}
        });
	}

	/**
	 * 有关ViewPager的适配器
	 */
	private class MyViewPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(View container, int position) {
			// Reuses the two prebuilt page views instead of inflating new ones. The view itself is
			// the key, so isViewFromObject only needs an identity check.
			View layout = pagers.get(position);
			mViewPager.addView(layout);
			return layout;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			View layout = pagers.get(position);
			mViewPager.removeView(layout);
		}
		@Override
		public int getCount() {
			// Always 2: the call page and the SMS page added in initialUI.
			return pagers.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * 重写父类的，新加一个菜单项
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.intercept_record, menu);
		return true;
	}
	
	/**
	 * 响应返回键与新加的两个删除细节按钮
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The delete actions run only when the list from the last load has entries, so a type that
		// was already empty skips the provider call.
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_delete_record_call:
			if (!callInterceptions.isEmpty()) {
				deleteAllRecord(TYPE_CALL);
			}
			break;
		case R.id.action_delete_record_sms:
			if (!smsInterceptions.isEmpty()) {
				deleteAllRecord(TYPE_SMS);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 删除拦截电话或短信的记录
	 */
	private void deleteAllRecord(String type) {
		Uri uri = Uri.parse(URI_INTERCEPTLIST);
		// Removes every row of the given type, then reloads. The toast does not depend on how many
		// rows were deleted.
		getContentResolver().delete(uri, "intercept_type=?", new String[] { type });
		Toast.makeText(this, getString(R.string.title_delete_sucess), Toast.LENGTH_SHORT).show();
		loadingTask();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	@Override
	public void onPageSelected(int position) {
		// mCurrentPager must follow the page so that long-press and delete act on the list that is
		// showing.
		mCurrentPager = mViewPager.getCurrentItem();
		if (position == 0) {
			indicatorCall.setVisibility(View.VISIBLE);
			indicatorSms.setVisibility(View.INVISIBLE);
		} else if (position == 1) {
			indicatorCall.setVisibility(View.INVISIBLE);
			indicatorSms.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_intercept_call:
			// Tapping a tab changes the page, which calls onPageSelected to move the indicator.
			mViewPager.setCurrentItem(0);
			break;
		case R.id.tv_intercept_sms:
			mViewPager.setCurrentItem(1);
			break;
		}
	}
	
	/**
	 * listview item click listener
	 */
	private AdapterView.OnItemClickListener itemListenerCall = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,
				int position, long arg3) {
			Intent intent = new Intent(InterceptRecordActivity.this, InterceptDetialActivity.class);
			// position indexes the activity's list directly; getItem returns null, so the adapter
			// is not used to fetch the entry.
			intent.putExtra("phone", callInterceptions.get(position).phone);
			intent.putExtra("type", callInterceptions.get(position).type);
			startActivity(intent);
		}
	};
	
	/**
	 * listview item click listener
	 */
	private AdapterView.OnItemClickListener itemListenerSms = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,
				int position, long arg3) {
			Intent intent = new Intent(InterceptRecordActivity.this, InterceptDetialActivity.class);
			intent.putExtra("phone", smsInterceptions.get(position).phone);
			intent.putExtra("type", smsInterceptions.get(position).type);
			startActivity(intent);
		}
	};
	
	/**
	 * ListView适配器
	 */
	private class MyListViewAdapter extends BaseAdapter {
		
		/**
		 * The constructor replaces this initial list with the activity's own list, so changes made
		 * through the activity fields show up here.
		 */
		ArrayList<Interceptions> dataList = new ArrayList<Interceptions>();
		boolean isCall;
		
		public MyListViewAdapter(ArrayList<Interceptions> data, boolean isCall) {
			dataList = data;
			this.isCall = isCall;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId are placeholders; callers read the activity lists by position
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (isCall) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.item_listview_record_call, null);
				}
				TextView tvPhone = (TextView) convertView.findViewById(R.id.tv_phone_record_call);
				TextView tvTimes = (TextView) convertView.findViewById(R.id.tv_times_record);
				TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time_record_call);
				tvPhone.setText(dataList.get(position).displayName);
				tvTime.setText(dataList.get(position).time);
				// The "(n)" label is hidden for a count of 1 and shown otherwise, so a number
				// intercepted 3 times shows "(3)".
				int interceptTimes = interceptTimesCall.get(dataList.get(position).phone);
				tvTimes.setText("(" + interceptTimes + ")");
				if (interceptTimes <= 1)
					tvTimes.setVisibility(View.INVISIBLE);
				else
					tvTimes.setVisibility(View.VISIBLE);
			} else {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.item_listview_record_sms, null);
				}
				TextView tvPhone = (TextView) convertView.findViewById(R.id.tv_phone_record_sms);
				// Both row layouts use the same id for the count view.
				TextView tvTimes = (TextView) convertView.findViewById(R.id.tv_times_record);
				TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time_record_sms);
				TextView tvContent = (TextView) convertView.findViewById(R.id.tv_content_record_sms);
				tvPhone.setText(dataList.get(position).displayName);
				tvTime.setText(dataList.get(position).time);
				tvContent.setText(dataList.get(position).content);
				int interceptTimes = interceptTimesSms.get(dataList.get(position).phone);
				tvTimes.setText("(" + interceptTimes + ")");
				if (interceptTimes <= 1)
					tvTimes.setVisibility(View.INVISIBLE);
				else
					tvTimes.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
	}
	
	/**
	 * data entity
	 */
	class Interceptions {
		String phone;
		String displayName;
		/**
		 * Holds the text already formatted with format_date, not the raw milliseconds.
		 */
		String time;
		String type;
		String content; // this is sms's content
		public Interceptions (String phone, String displayName, String time, String type, String content) {
			this.phone = phone;
			this.displayName = displayName;
			this.time = time;
			this.type = type;
			this.content = content;
		}
	}
	
	/**
	 * long click to show the menu dialog
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long arg3) {
		String phone = "";
		// One handler serves both lists. It picks the list by the current page, which matches
		// because only the visible page's list can be long-pressed.
		if (mCurrentPager == 0) {
			phone = callInterceptions.get(position).phone;
		} else {
			phone = smsInterceptions.get(position).phone;
		}
		showMyDialog(phone);
		// Returning true consumes the long press, so the item click listener does not also open
		// the detail screen.
		return true;
	}

	private void showMyDialog(final String phone) {
		Log.d("test", "--phone = " + phone);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// The which values below must match the order of entries in array_menu_record.
    	builder.setItems(getResources().getStringArray(R.array.array_menu_record), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // call this phone
					// ACTION_CALL dials straight away rather than opening the dialer.
					Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
					startActivity(dialIntent);
					break;
				case 1: // send an sms to this phone
					Intent smsIntent = new Intent(Intent.ACTION_SENDTO,  Uri.fromParts("smsto", phone, null));
					startActivity(smsIntent);
					break;
				case 2: // add this phone as a new contact
					Intent addIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
					addIntent.putExtra("phone", phone);
					startActivity(addIntent);
					break;
				case 3: // add this phone to an existing or new contact
					Intent newIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
	            	newIntent.setType("vnd.android.cursor.item/contact");
	            	newIntent.putExtra("phone", phone);
	            	startActivity(newIntent);
					break;
				case 4: // delete this record
					Log.d("test", "phone=" + phone + ", type=" + (mCurrentPager == 0 ? TYPE_CALL : TYPE_SMS));
					// Deletes all rows for this number and the current page's type, which are
					// exactly the rows grouped into the pressed entry. The reload then rebuilds
					// the counts.
					getContentResolver().delete(Uri.parse(URI_INTERCEPTLIST), "phone_number=? and intercept_type=?", new String[] {phone, (mCurrentPager == 0 ? TYPE_CALL : TYPE_SMS)});
					loadingTask();
					break;
				}
			}
		}).setNegativeButton(R.string.title_dialog_cancel, null);
    	builder.create().show();
    }
}
