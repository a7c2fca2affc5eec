/*
 * Runs the intercept service end to end. Preferences set the rule, the time window, the keywords
 * and the notices. Lists and contacts are filled through provider inserts. Calls ring through the
 * shadow TelephonyManager, and SMS arrive as ordered SMS_RECEIVED broadcasts carrying a built PDU.
 * A low-priority receiver collects the SMS left unaborted into delivered, and HangUpShadow counts
 * hang-ups. records() reads the intercept table as "type:number:content" entries.
 */
package com.bribetia.zoweefirewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.widget.ListView;

import devicestub.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InterceptServiceTest.HangUpShadow.class)
public class InterceptServiceTest {

	/** Counts the hang-ups, which the device would carry out. */
	@Implements(TelecomManager.class)
	public static class HangUpShadow extends ShadowTelecomManager {
		static int hangUps;

		@Implementation
		public boolean endCall() {
			hangUps++;
			return true;
		}
	}

	static final Uri RECORDS = Uri.parse("content://com.bribetia.zoweefirewall/interceptlist");
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/** SMS that got past the firewall to the phone's own SMS app. */
	private final List<String> delivered = new ArrayList<String>();

	@Before
	public void setUp() {
		HangUpShadow.hangUps = 0;
		// The service's intercept counters are reset too, since static state outlives a test.
		InterceptService.resetInterceptTimes();
		Launcher.startApp();
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// The receiver sits in the ordered broadcast chain, so a message aborted before it reaches
		// this receiver never appears in delivered.
		filter.setPriority(0);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				delivered.add(intent.getStringExtra("tag"));
			}
		}, filter);
	}

	static void insert(String uri, String... pairs) {
		ContentValues values = new ContentValues();
		// Arguments alternate key and value; an odd count throws when pairs[i + 1] runs past the
		// end.
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uri), values);
	}

	static void list(String list, String phone) {
		insert("content://com.bribetia.zoweefirewall/" + list, "phone_number", phone);
	}

	static void contact(String name, String phone) {
		insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString(), "display_name", name, "data1", phone);
	}

	private void ring(String number) {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Idling first lets pending list-change notifications reach the service before the phone
		// rings.
		shadowOf(android.os.Looper.getMainLooper()).idle(); // list changes reach the service
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
	}

	/** Delivers an SMS-DELIVER PDU (UCS-2 text) as the radio does. */
	private void sms(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		boolean international = from.startsWith("+");
		// A leading "+" is stripped from the digits and passed on only through the flag.
		String digits = international ? from.substring(1) : from;
		pdu.write(0); // no service centre
		pdu.write(0x04); // SMS-DELIVER
		// The length written is the number of digits, not the number of bytes.
		pdu.write(digits.length());
		pdu.write(international ? 0x91 : 0x81);
		// An odd-length number is padded with "F", and each pair is written with its digits
		// swapped: "13800000000" becomes 0x31, 0x08, 0x00, 0x00, 0x00, 0xF0.
		String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
		for (int i = 0; i < padded.length(); i += 2) {
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		byte[] rest = { 0, 0x08, 0x62, 0x21, 0x61, 0x01, 0, 0, 0 }; // PID, UCS-2, time stamp
		pdu.write(rest, 0, rest.length);
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		// The length is a byte count: "hi" gives 4; ByteArrayOutputStream.write keeps only the low
		// 8 bits, so bodies over 255 bytes would wrap.
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		// The plain body travels in "tag" so that delivered can record the text without decoding
		// the PDU.
		intent.putExtra("tag", body);
		app.sendOrderedBroadcast(intent, null);
		// Idling runs every receiver in the chain before the test checks the results.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private String records() {
		Cursor cursor = app.getContentResolver().query(RECORDS, null, null, null, "_id");
		StringBuilder sb = new StringBuilder();
		while (cursor.moveToNext()) {
			sb.append(cursor.getString(cursor.getColumnIndex("intercept_type"))).append(':')
					.append(cursor.getString(cursor.getColumnIndex("phone_number"))).append(':')
					.append(cursor.getString(cursor.getColumnIndex("intercept_content"))).append(' ');
		}
		cursor.close();
		// Trimming removes the trailing space, so no records gives "".
		return sb.toString().trim();
	}

	private void rule(int rule) {
		prefs.edit().putInt("interceptRule", rule).commit();
	}

	@Test
	public void blacklistedCallerIsHungUpLoggedAndItsCallLogRowDeleted() {
		// The blacklisted number is stored in spaced international form, yet both the local and
		// the +86 rings of it are hung up; 13911111111 is not.
		list("blacklist", "+86 138 0000 0000");
		rule(1);
		insert("content://call_log/calls", "number", "13800000000", "type", "1");
		insert("content://call_log/calls", "number", "13800000000", "type", "3");
		insert("content://call_log/calls", "number", "13800000000", "type", "2");
		ring("13800000000");
		ring("13911111111");
		ring("+8613800000000");
		assertEquals(2, HangUpShadow.hangUps);
		// Call records keep the number exactly as it rang, "+86" included.
		assertEquals("1:13800000000:null 1:+8613800000000:null", records());
		assertEquals("the newest incoming or missed row goes", "1 2",
				FireWallProviderTest.column(CallLog.Calls.CONTENT_URI, "type"));
	}

	@Test
	public void strangersRuleSparesContactsAndTheWhitelist() {
		contact("Ann", "13700000000");
		list("whitelist", "13600000000");
		// Rule 2 lets the contact and the whitelisted number through; only 13500000000 is
		// recorded.
		rule(2);
		ring("13700000000");
		ring("13600000000");
		ring("13500000000");
		assertEquals("1:13500000000:null", records());
	}

	@Test
	public void whitelistOnlyAndBlockAllRules() {
		list("whitelist", "13600000000");
		rule(3);
		// Rule 3 blocks every number that is not on the whitelist; rule 4 then blocks even the
		// whitelisted one.
		ring("13600000000");
		ring("13500000000");
		rule(4);
		ring("13600000000");
		assertEquals("1:13500000000:null 1:13600000000:null", records());
	}

	@Test
	public void nothingIsBlockedOutsideTheTimeWindow() {
		Time now = new Time(); // the host's clock, as the service reads it
		now.setToNow();
		int hour = now.hour;
		// The window is set to start one hour from now and end two hours from now, so the current
		// time falls outside it; % 24 wraps it, so hour 23 gives "0 : 00" to "1 : 00".
		prefs.edit().putInt("intercept_time", 1).putString("beginTime", (hour + 1) % 24 + " : 00")
				.putString("endTime", (hour + 2) % 24 + " : 00").commit();
		rule(4);
		ring("13500000000");
		sms("13500000000", "hi");
		assertEquals("", records());
		assertEquals("[hi]", delivered.toString());
		// Moving the start to one hour ago puts now inside the window, so the next ring is
		// blocked.
		prefs.edit().putString("beginTime", (hour + 23) % 24 + " : 00").commit();
		ring("13500000000");
		assertEquals("1:13500000000:null", records());
	}

	@Test
	public void smsFromBlacklistedSenderIsAbortedAndStored() {
		list("blacklist", "13900000000");
		rule(1);
		sms("+8613900000000", "buy now");
		sms("+8613911111111", "hello");
		// The SMS record stores the sender without "+86", while call records keep the number as it
		// rang.
		assertEquals("2:13900000000:buy now", records());
		assertEquals("[hello]", delivered.toString());
	}

	@Test
	public void keywordFilterCatchesStrangersOnly() {
		contact("Ann", "13700000000");
		// Keywords are separated by "||", and the keyword filter works with no rule saved.
		prefs.edit().putBoolean("filterEnable", true).putString("keywords", "loan||prize").commit();
		// A contact's message passes even though it contains a keyword.
		sms("13700000000", "my loan");
		sms("13500000000", "cheap loan");
		sms("13500000000", "lunch?");
		assertEquals("2:13500000000:cheap loan", records());
		assertEquals("[my loan, lunch?]", delivered.toString());
	}

	@Test
	public void noticeCountsCallsAndSms() {
		prefs.edit().putBoolean("notifications", true).commit();
		rule(4);
		ring("13500000000");
		sms("13500000000", "hi");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The intercept notice uses id 11 and counts calls and SMS separately.
		Notification notice = shadowOf(nm).getNotification(11);
		assertEquals("Calls: 1, SMS: 1", shadowOf(notice).getContentText().toString());
		InterceptRecordActivity records = Robolectric.buildActivity(InterceptRecordActivity.class).setup().get();
		final ListView sms = (ListView) records.findViewById(R.id.listView_intercept_sms);
		// The records screen loads off the main thread, so the test waits until the SMS page has
		// its row.
		Launcher.waitFor(() -> sms.getAdapter().getCount() == 1);
		assertEquals(1, ((ListView) records.findViewById(R.id.listView_intercept_call)).getAdapter().getCount());
		prefs.edit().putBoolean("notifications", false).commit();
		// Cancelling first means a null afterwards shows that no new notice was posted once
		// notifications were turned off.
		nm.cancelAll();
		ring("13500000000");
		assertNull(shadowOf(nm).getNotification(11));
	}

	@Test
	public void aDestroyedServiceLetsEverythingThrough() {
		rule(4);
		// Once the service is destroyed, even rule 4 blocks nothing, and the SMS reaches the
		// collecting receiver.
		Launcher.service.destroy();
		ring("13500000000");
		sms("13500000000", "hi");
		assertEquals("", records());
		assertEquals("[hi]", delivered.toString());
	}
}
