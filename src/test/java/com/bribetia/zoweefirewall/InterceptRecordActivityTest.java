/*
 * Seeds a contact and six intercept records, opens the records screen from the main screen, and
 * reads its call and SMS pages as text. Type 1 records appear on the call page and type 2 on the
 * SMS page. Every record's time is BASE plus whole hours, and time(h) formats that same instant
 * for the expected strings. Each test waits for the screen's background load before reading.
 */
package com.bribetia.zoweefirewall;

import static com.bribetia.zoweefirewall.InterceptSettingsActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import devicestub.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class InterceptRecordActivityTest {

	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 3600000L;
	private static final long BASE = 1765000000000L;
	private InterceptRecordActivity records;

	private static void record(String phone, int type, long hours, String content) {
		// Every value is sent as a string, with the type and time converted through string
		// concatenation.
		InterceptServiceTest.insert(InterceptServiceTest.RECORDS.toString(), "phone_number", phone, "intercept_type",
				"" + type, "intercept_time", "" + (BASE + hours * HOUR), "intercept_content", content);
	}

	private static String time(long hours) {
		// The same SimpleDateFormat pattern turns an hour offset into the text a row is expected
		// to show.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(BASE + hours * HOUR));
	}

	@Before
	public void openFromTheMainScreen() {
		FireWallMainActivity main = Launcher.startApp();
		InterceptServiceTest.contact("Ann", "111");
		// Number 111 gets calls at hours 0, 2 and 4 and an SMS at 3; number 222 gets a call and an
		// SMS at hour 1.
		record("111", 1, 0, null);
		record("222", 1, 1, null);
		record("111", 1, 2, null);
		record("111", 1, 4, null);
		record("222", 2, 1, "yo");
		record("111", 2, 3, "hi");
		// A non-zero value lets the test prove that opening the records screen resets the counter
		// to 0.
		InterceptService.INTERCEPT_CALL_TIMES = 5;
		records = open(main, R.id.btn_setrecord, InterceptRecordActivity.class);
		loaded();
	}

	private void loaded() {
		final View loading = records.findViewById(R.id.progressBar_intercept_call);
		// A hidden progress bar, set to INVISIBLE, marks that the background load has finished.
		Launcher.waitFor(() -> loading.getVisibility() == View.INVISIBLE);
	}

	/** Each row of a page: "name(count) time", the count shown only when above one. */
	private String page(int listId, int phoneId, int timeId) {
		ListView list = (ListView) records.findViewById(listId);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView times = (TextView) row.findViewById(R.id.tv_times_record);
			// The count view joins the name only when it is visible, so "Ann(3)" versus "222"
			// shows grouping.
			sb.append(sb.length() == 0 ? "" : ", ").append(((TextView) row.findViewById(phoneId)).getText())
					.append(times.getVisibility() == View.VISIBLE ? times.getText() : "").append(' ')
					.append(((TextView) row.findViewById(timeId)).getText());
		}
		return sb.toString();
	}

	private String calls() {
		return page(R.id.listView_intercept_call, R.id.tv_phone_record_call, R.id.tv_time_record_call);
	}

	private String sms() {
		return page(R.id.listView_intercept_sms, R.id.tv_phone_record_sms, R.id.tv_time_record_sms);
	}

	@Test
	public void recordsAreGroupedByNumberAndTheCountersReset() {
		// The three calls from 111 become one "Ann(3)" row dated at hour 4; it comes first because
		// its newest record is the latest.
		assertEquals("Ann(3) " + time(4) + ", 222 " + time(1), calls());
		assertEquals("Ann " + time(3) + ", 222 " + time(1), sms());
		assertEquals(0, InterceptService.INTERCEPT_CALL_TIMES);
	}

	@Test
	public void deletingClearsOnlyThatPagesType() throws InterruptedException {
		records.findViewById(R.id.tv_intercept_sms).performClick();
		ListView smsList = (ListView) records.findViewById(R.id.listView_intercept_sms);
		assertTrue("the long press is taken, so no click opens the detail too",
				smsList.getOnItemLongClickListener().onItemLongClick(smsList, null, 0, 0));
		// Dialog item 4 on row 0 removes Ann's SMS records, while Ann's calls stay on the call
		// page.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		loaded();
		assertEquals("222 " + time(1), sms());
		assertEquals("Ann(3) " + time(4) + ", 222 " + time(1), calls());

		shadowOf(records).clickMenuItem(R.id.action_delete_record_call);
		Thread.sleep(500); // the reload thread is done, its result not yet handed to the main thread
		ListView callList = (ListView) records.findViewById(R.id.listView_intercept_call);
		assertEquals("the shown list changes on the main thread only", 2, callList.getAdapter().getCount());
		// Waiting for the progress bar lets the reload's result be applied to the adapter.
		loaded();
		assertEquals("", calls());
		assertEquals(View.VISIBLE, records.findViewById(R.id.tv_tips_call).getVisibility());
		assertEquals("222 " + time(1), sms());
	}

	@Test
	public void aRowOpensItsDetailNewestFirst() {
		ListView callList = (ListView) records.findViewById(R.id.listView_intercept_call);
		// Row 0 is Ann's grouped call row.
		callList.performItemClick(null, 0, 0);
		Intent intent = shadowOf(records).getNextStartedActivity();
		InterceptDetialActivity detail = Robolectric.buildActivity(InterceptDetialActivity.class, intent).setup().get();
		assertEquals("Ann", ((TextView) detail.findViewById(R.id.tv_name_detial)).getText().toString());
		ListView list = (ListView) detail.findViewById(R.id.listView_detial);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown.append(((TextView) row.findViewById(R.id.tv_time_detial)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.tv_type_detial)).getText()).append(", ");
		}
		// The detail lists all three of Ann's calls, newest first.
		assertEquals(time(4) + " Call, " + time(2) + " Call, " + time(0) + " Call, ", shown.toString());
	}
}
