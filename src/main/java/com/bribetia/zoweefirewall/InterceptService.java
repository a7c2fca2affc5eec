/*
 * Blocks incoming calls and SMS according to rules and lists the user keeps in shared preferences
 * and in the app's own content provider. onCreate registers a call-state listener and starts run()
 * on a worker thread. run() loads the blacklist, whitelist and contact numbers into in-memory
 * lists, then registers observers that reload them and an SMS receiver. When a call or message
 * matches the active rule inside the configured time window, endCall or endSMS ends it, writes a
 * row to the intercept list and, if enabled, updates a single notification. Call and SMS counts
 * are held in static fields that every instance shares.
 */
package com.bribetia.zoweefirewall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import java.util.ArrayList;

/**
 * Runnable so that the list loading and receiver registration in run() happen off the main thread.
 */
public class InterceptService extends Service implements Runnable {

	// 拦截电话或者短信的次数,统计用
	public static int INTERCEPT_CALL_TIMES = 0;
	/**
	 * Both counters go up only inside the notification branches of endCall and endSMS, so they
	 * count nothing while notifications are off; resetInterceptTimes sets them back to zero.
	 */
	public static int INTERCEPT_SMS_TIMES = 0;

	private TelecomManager mTelecomManager;
	private TelephonyManager mTelephonyManager;
	private MyPhoneStateListener mPhoneStateListener;
	private SharedPreferences mPreference;

	private NotificationManager notifyMg;
	private Notification notification;
	private PendingIntent pendingIntent;

	// 拦截黑名单
	private ArrayList<String> mBlackList = new ArrayList<String>();
	// 拦截白名单
	private ArrayList<String> mWhiteList = new ArrayList<String>();
	// 联系人名单,从通讯录添加
	private ArrayList<String> mContactsList = new ArrayList<String>();
	// 关键字列表
	private ArrayList<String> keywordsList = new ArrayList<String>();

	private SMSBroadcastReceiver mSMSBroadcastReceiver;
	/**
	 * Kept in fields only so onDestroy can unregister the same instances that run() registered.
	 */
	private ContentObserver mBlackObserver, mWhiteObserver, mContactsObserver;

	@Override
	public void onCreate() {
		super.onCreate();

		mPreference = PreferenceManager.getDefaultSharedPreferences(this);
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Only its endCall() is used, to hang up a ringing call.
		mTelecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);

		// 监听通话状态
		mPhoneStateListener = new MyPhoneStateListener();
		// Only CALL_STATE changes are delivered, and onDestroy switches them off with LISTEN_NONE.
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		iniNotification();
		// Until this thread has filled the lists, all three are empty, so a call ringing in that
		// gap is checked against empty lists.
		new Thread(this).start();
		sendNotification();
	}

	// 发送notification
	private void sendNotification() {
		// The service reads false as the default here, so nothing is scheduled unless the key has
		// been written.
		boolean showIconAlways = mPreference.getBoolean(
				"showIconAlways", false);
		if (showIconAlways) {
			new Thread() {
				@Override
				public void run() {
					try {
						// Waits 30 seconds before refreshing the status icon; an interrupt skips
						// the refresh.
						Thread.sleep(30000L);
						InterceptUtils.changeNotification(InterceptService.this,
								mPreference);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	private void iniNotification() {
		notifyMg = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.ic_firewall_notify;
		notification.tickerText = getString(R.string.context_notification);
		notification.defaults = Notification.DEFAULT_SOUND;
		// One Notification object is built here and reused by endCall and endSMS, which only
		// change its text and intent.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
	}

	@Override
	public void run() {
		Uri uriBlack = Uri.parse("content://com.bribetia.zoweefirewall/blacklist");
		Uri uriWhite = Uri.parse("content://com.bribetia.zoweefirewall/whitelist");

		// 将黑白名单数据库数据缓存到list中
		addBlackList(uriBlack);
		addWhiteList(uriWhite);
		addContactsList();

		// 监听黑白名单个数增加或者减少
		// The observers reload on the main thread, which also checks calls and SMS against the lists.
		Handler main = new Handler(getMainLooper());
		getContentResolver().registerContentObserver(uriBlack, true,
				mBlackObserver = new ContentObserver(main) {
					@Override
					public void onChange(boolean selfChange) {
						super.onChange(selfChange);
						addBlackList(uriBlack);
						addWhiteList(uriWhite);
					}
				});
		getContentResolver().registerContentObserver(uriWhite, true,
				mWhiteObserver = new ContentObserver(main) {
					@Override
					public void onChange(boolean selfChange) {
						super.onChange(selfChange);
						addBlackList(uriBlack);
						addWhiteList(uriWhite);
					}
				});
		// 监听通讯录
		getContentResolver().registerContentObserver(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true,
				mContactsObserver = new ContentObserver(main) {
					@Override
					public void onChange(boolean selfChange) {
						super.onChange(selfChange);
						addContactsList();
					}
				});

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// SMS_RECEIVED is an ordered broadcast, so this priority decides whether abortBroadcast in
		// the receiver can keep the message from lower-priority receivers.
		filter.setPriority(10);
		mSMSBroadcastReceiver = new SMSBroadcastReceiver();
		registerReceiver(mSMSBroadcastReceiver, filter);
	}

	// 将黑名单数据缓存到list中
	private void addBlackList(Uri uri) {
		// The list is cleared even when the query returns null, leaving it empty until the next
		// change.
		Cursor mCursor = getContentResolver().query(uri, null, null, null, null);
		mBlackList.clear();
		if (mCursor != null && mCursor.getCount() > 0) {
			while (mCursor.moveToNext()) {
				String phone_Black = mCursor.getString(mCursor
						.getColumnIndex("phone_number"));
				// Stored numbers are reduced to one comparison form: "+86 138 0000 0000" loses its
				// first "+86" and every space, giving "13800000000".
				phone_Black = phone_Black.replaceFirst("\\+86", "")
						.replaceAll(" ", "");
				mBlackList.add(phone_Black);
			}
		}
		if (mCursor != null) {
			mCursor.close();
		}

	}

	// 将白名单数据库数据缓存到list中
	private void addWhiteList(Uri uri) {
		Cursor mCursor = getContentResolver().query(uri, null, null, null, null);
		mWhiteList.clear();
		if (mCursor != null && mCursor.getCount() > 0) {
			while (mCursor.moveToNext()) {
				String phone_White = mCursor.getString(mCursor
						.getColumnIndex("phone_number"));
				phone_White = phone_White.replaceFirst("\\+86", "")
						.replaceAll(" ", "");
				mWhiteList.add(phone_White);
			}
		}
		if (mCursor != null) {
			mCursor.close();
		}
	}

	// 将通讯录数据库数据缓存到list中
	private void addContactsList() {
		// Only the NUMBER column is requested, which is why the loop reads column 0.
		Cursor mContactsCursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, null);
		mContactsList.clear();
		if (mContactsCursor != null && mContactsCursor.getCount() > 0) {
			while (mContactsCursor.moveToNext()) {
				String phone_Number = mContactsCursor.getString(0).replaceFirst(
						"\\+86", "");
				phone_Number = phone_Number.replaceAll(" ", "");
				mContactsList.add(phone_Number);
			}
		}
		if (mContactsCursor != null) {
			mContactsCursor.close();
		}
	}

	// 重置拦截电话和短信的次数
	public static void resetInterceptTimes() {
		// Resets both shared counters.
		INTERCEPT_CALL_TIMES = 0;
		INTERCEPT_SMS_TIMES = 0;
	}

	@Override
	public void onDestroy() {
		// Releases what onCreate and run() registered; run() registers the receiver last.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		// The observers are unregistered only together with the receiver, so they are skipped too
		// when run() has not reached its last step.
		if (mSMSBroadcastReceiver != null) {
			getContentResolver().unregisterContentObserver(mBlackObserver);
			getContentResolver().unregisterContentObserver(mWhiteObserver);
			getContentResolver().unregisterContentObserver(mContactsObserver);
			unregisterReceiver(mSMSBroadcastReceiver);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void endCall(String incomingNumber) {
		try {
			// A SecurityException from either call is caught, and the intercept record is still
			// inserted below.
			mTelecomManager.endCall();
			deleteCallLogs(incomingNumber);
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		// 将拦截结果插入到拦截列表
		Uri uri = Uri.parse("content://com.bribetia.zoweefirewall/interceptlist");
		ContentValues values = new ContentValues();
		values.put("phone_number", incomingNumber);
		values.put("intercept_time", System.currentTimeMillis());
		// Type 1 marks a blocked call; endSMS writes type 2 with content and SIM id.
		values.put("intercept_type", 1);
		getContentResolver().insert(uri, values);

		// 通知
		if (mPreference.getBoolean("notifications", false)) {
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					InterceptRecordActivity.class), 0);
			// The pre-increment counts this call before the text is built, so the first blocked
			// call shows 1 alongside the current SMS count.
			notification.setLatestEventInfo(
					this,
					getString(R.string.context_notification),
					getString(R.string.context_notification_times1)
							+ ++INTERCEPT_CALL_TIMES
							+ getString(R.string.context_notification_times2)
							+ INTERCEPT_SMS_TIMES
							+ getString(R.string.context_notification_times3),
					pendingIntent);
			// Id 11 is shared with endSMS, so each new interception replaces the previous
			// notification.
			notifyMg.notify(11, notification);
		}
	}

	// 删除一条通话记录
	private void deleteCallLogs(String incomingNumber) {
		// Finds the newest incoming (type 1) or missed (type 3) entry for the number; "limit 1"
		// rides on the sort-order argument.
		Cursor mCallCursor = getContentResolver().query(
				CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls._ID },
				"number=? and (type=1 or type=3)",
				new String[] { incomingNumber }, "_id desc limit 1");
		// With no matching entry nothing is deleted.
		if (mCallCursor != null && mCallCursor.getCount() > 0) {
			mCallCursor.moveToFirst();
			int _id = mCallCursor.getInt(0);
			getContentResolver().delete(CallLog.Calls.CONTENT_URI,
					"_id=?", new String[] { _id + "" });
		}
		if (mCallCursor != null) {
			mCallCursor.close();
		}
	}

	class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			// 获取拦截规则,拦截时间
			int mrule = mPreference.getInt("interceptRule", 0);
			int mIntercept_time = mPreference.getInt("intercept_time", 0);
			String beginTime = mPreference.getString("beginTime", "23:00");
			String endTime = mPreference.getString("endTime", "06:00");

			// 解析拦截时间
			String[] beginClock = beginTime.split(":");
			String[] endClock = endTime.split(":");
			// 从日历获取现在具体时间,比较拦截时间,是否拦截
			int beginMinutes = Integer.parseInt(beginClock[0].trim())
					* 60 + Integer.parseInt(beginClock[1].trim());
			int endMinutes = Integer.parseInt(endClock[0].trim()) * 60
					+ Integer.parseInt(endClock[1].trim());
			Time t = new Time();
			t.setToNow();
			int nowMinutes = t.hour * 60 + t.minute;
			boolean onTime = false;
			// intercept_time 0 means all day; any other value applies the begin/end window.
			if (mIntercept_time == 0) {
				onTime = true;
			} else {
				if (beginMinutes < endMinutes) {
					// Bounds are exclusive: with 08:00–18:00 (480–1080), a call at exactly 08:00
					// is not blocked.
					if (nowMinutes > beginMinutes && nowMinutes < endMinutes) {
						onTime = true;
					}
				} else {
					// Overnight window: 23:00–06:00 gives 1380 and 360, so 23:30 (1410) and 05:00
					// (300) match. Equal begin and end land here and match every minute but that
					// one.
					if (nowMinutes > beginMinutes || nowMinutes < endMinutes) {
						onTime = true;
					}
				}
			}

			// Only the ringing state is acted on; answering and idle states do nothing.
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:// 铃声响起的状态,拦截电话
				// Compared in the cached lists' form; the record and call log keep the number as it came.
				String number = incomingNumber.replaceFirst("\\+86", "").replaceAll(" ", "");
				switch (mrule) {
				case 1: // 仅拦截黑名单
					if (onTime) {
						if (mBlackList.contains(number)) {
							endCall(incomingNumber);
						}
					}
					break;
				case 2:// 拦截黑名单和陌生号
					if (onTime) {
						// Rule 2 blocks numbers missing from contacts or present on the blacklist,
						// but the whitelist overrides both.
						if (!mContactsList.contains(number)
								|| mBlackList.contains(number)) {// 陌生号黑名单
							if (!mWhiteList.contains(number)) {// 非白名单
								endCall(incomingNumber);
							}
						}
					}
					break;
				case 3:// 拦截白名单以外的号码
					if (onTime) {
						if (!mWhiteList.contains(number)) {
							endCall(incomingNumber);
						}
					}
					break;
				case 4:// 全拦截
					if (onTime) {
						endCall(incomingNumber);
					}
					break;
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Records a blocked SMS and updates the shared notification; the caller does the
	 * abortBroadcast.
	 */
	private void endSMS(String phoneNumber, String content, int sub_id) {
		Uri uri = Uri.parse("content://com.bribetia.zoweefirewall/interceptlist");
		// 将拦截的短信记录插入到拦截列表中
		ContentValues values = new ContentValues();
		values.put("phone_number", phoneNumber);
		values.put("intercept_time", System.currentTimeMillis());
		values.put("intercept_content", content);
		values.put("intercept_type", 2);
		values.put("intercept_sim_id", sub_id);
		getContentResolver().insert(uri, values);

		// 通知
		if (mPreference.getBoolean("notifications", false)) {
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					InterceptRecordActivity.class), 0);
			notification.setLatestEventInfo(
					this,
					getString(R.string.context_notification),
					getString(R.string.context_notification_times1)
							+ INTERCEPT_CALL_TIMES
							+ getString(R.string.context_notification_times2)
							+ ++INTERCEPT_SMS_TIMES
							+ getString(R.string.context_notification_times3),
					pendingIntent);
			notifyMg.notify(11, notification);
		}
	}

	class SMSBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// 获取拦截规则,拦截时间,关键字过滤标志
			int mrule = mPreference.getInt("interceptRule", 0);
			int mIntercept_time = mPreference.getInt("intercept_time", 0);
			String beginTime = mPreference.getString("beginTime", "23:00");
			String endTime = mPreference.getString("endTime", "06:00");
			boolean isFilter = mPreference.getBoolean("filterEnable", false);

			// 解析拦截时间
			String[] beginClock = beginTime.split(":");
			String[] endClock = endTime.split(":");
			// 从日历获取现在具体时间,比较拦截时间,是否拦截
			int beginMinutes = Integer.parseInt(beginClock[0].trim())
					* 60 + Integer.parseInt(beginClock[1].trim());
			int endMinutes = Integer.parseInt(endClock[0].trim()) * 60
					+ Integer.parseInt(endClock[1].trim());
			Time t = new Time();
			t.setToNow();
			int nowMinutes = t.hour * 60 + t.minute;
			boolean onTime = false;
			if (mIntercept_time == 0) {
				onTime = true;
			} else {
				if (beginMinutes < endMinutes) {
					if (nowMinutes > beginMinutes && nowMinutes < endMinutes) {
						onTime = true;
					}
				} else {
					if (nowMinutes > beginMinutes || nowMinutes < endMinutes) {
						onTime = true;
					}
				}
			}

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// One message may arrive as several PDUs; their bodies are joined in order into
				// one text.
				Object[] pdus = (Object[]) bundle.get("pdus");
				String phoneNumber = "";
				StringBuffer mess = new StringBuffer("");
				for (Object pdu : pdus) {
					SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
					// Each PDU overwrites phoneNumber, so the sender of the last PDU is kept.
					phoneNumber = message.getOriginatingAddress();
					mess.append(message.getMessageBody());
				}
				// 获取卡号ID
				int sub_id = intent.getIntExtra("sub_id", -1);

				// Drops the first three characters when "+86" appears, which matches the lists'
				// form only when it leads the number; spaces are not removed here, unlike in the
				// lists.
				if (phoneNumber.contains("+86")) {
					phoneNumber = phoneNumber.substring(3);
				}

				// 手机号不在通讯录,且短信中包含关键字则拦截
				if (isFilter) {
					if (!mContactsList.contains(phoneNumber)
							&& containInterceptKeywords(mess.toString())) {
						endSMS(phoneNumber, mess.toString(), sub_id);
						// Aborting stops receivers of lower priority from getting the message.
						abortBroadcast();
						return;
					}
				}

				switch (mrule) {
				// 仅黑名单
				case 1:
					if (onTime) {
						if (mBlackList.contains(phoneNumber)) {
							endSMS(phoneNumber, mess.toString(), sub_id);
							abortBroadcast();
						}
					}
					break;

				// 黑名单,陌生号
				case 2:
					if (onTime) {
						if (!mContactsList.contains(phoneNumber)
								|| mBlackList.contains(phoneNumber)) {
							if (!mWhiteList.contains(phoneNumber)) {
								endSMS(phoneNumber, mess.toString(), sub_id);
								abortBroadcast();
							}
						}
					}
					break;

				// 全部拦截
				case 4:
					if (onTime) {
						endSMS(phoneNumber, mess.toString(), sub_id);
						abortBroadcast();
					}
					break;

				// 仅白名单(不在白名单中则拦截)
				case 3:
					if (onTime) {
						if (!mWhiteList.contains(phoneNumber)) {
							endSMS(phoneNumber, mess.toString(), sub_id);
							abortBroadcast();
						}
					}
					break;
				}
			}
		}

		// 是否含有关键字
		private boolean containInterceptKeywords(String content) {
			boolean result = false;
			// Keywords are reloaded from preferences on every message, so edits apply without a
			// restart.
			keywordsList = InterceptUtils.loadKeywords(mPreference);
			for (int i = 0; i < keywordsList.size(); i++) {
				if (content.contains(keywordsList.get(i))) {
					result = true;
					break;
				}
			}
			return result;
		}

	}
}
