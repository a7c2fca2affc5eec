/*
 * Robolectric tests for the main screen. The five rule radio buttons store "interceptRule" values
 * 0 to 4 in the default shared preferences and show or hide the time-window text. A reopened
 * screen restores its rule and window from those preferences. Three buttons start the list,
 * settings and records screens. An ongoing notification with id 10 follows the rule when
 * showIconAlways is set.
 */
package com.bribetia.zoweefirewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import devicestub.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FireWallMainActivityTest {

	private final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void choosingARuleSavesItAndShowsTheTimeWindow() {
		FireWallMainActivity main = Launcher.startApp();
		TextView window = (TextView) main.findViewById(R.id.tv_intercepttime_main);
		assertEquals(View.INVISIBLE, window.getVisibility());
		// The array index is the stored rule value: index 0 is no intercept and index 4 blocks
		// all.
		int[] radios = { R.id.radio_no_intercept, R.id.radio_blacklist_intercept, R.id.radio_not_contact_intercept,
				R.id.radio_whitelist_accept, R.id.radio_all_intercept };
		// Counting down makes the last click rule 0, so the loop ends with the window hidden; with
		// no intercept_time saved, its text still reads "(All day)".
		for (int rule = 4; rule >= 0; rule--) {
			main.findViewById(radios[rule]).performClick();
			assertEquals(rule, prefs.getInt("interceptRule", -1));
			assertEquals(rule == 0 ? View.INVISIBLE : View.VISIBLE, window.getVisibility());
		}
		assertEquals("(All day)", window.getText().toString());
	}

	@Test
	public void reopeningShowsTheSavedRuleAndWindow() {
		// With intercept_time 1, a beginTime and no endTime, the window reads "(22 : 30 - 06 :
		// 00)", so the end shows as 06 : 00 by default.
		prefs.edit().putInt("interceptRule", 3).putInt("intercept_time", 1).putString("beginTime", "22 : 30").commit();
		FireWallMainActivity main = Robolectric.buildActivity(FireWallMainActivity.class).setup().get();
		assertTrue(((RadioButton) main.findViewById(R.id.radio_whitelist_accept)).isChecked());
		TextView window = (TextView) main.findViewById(R.id.tv_intercepttime_main);
		assertEquals(View.VISIBLE, window.getVisibility());
		assertEquals("(22 : 30 - 06 : 00)", window.getText().toString());
	}

	@Test
	public void buttonsOpenTheListsTheSettingsAndTheRecords() {
		FireWallMainActivity main = Robolectric.buildActivity(FireWallMainActivity.class).setup().get();
		// The buttons and the screens they start are paired by index.
		int[] buttons = { R.id.btn_setlist, R.id.btn_setinterceptrulerule, R.id.btn_setrecord };
		Class<?>[] screens = { BlackWhiteListActivity.class, InterceptSettingsActivity.class,
				InterceptRecordActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void statusBarNoticeFollowsTheRuleWhenShownAlways() {
		FireWallMainActivity main = Robolectric.buildActivity(FireWallMainActivity.class).setup().get();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		main.findViewById(R.id.radio_all_intercept).performClick();
		// A blocking rule alone posts no notification with id 10 while showIconAlways is unset.
		assertNull("off unless showIconAlways is set", shadowOf(nm).getNotification(10));

		prefs.edit().putBoolean("showIconAlways", true).putInt("intercept_time", 1).commit();
		main.findViewById(R.id.radio_blacklist_intercept).performClick();
		Notification notice = shadowOf(nm).getNotification(10);
		// With no beginTime saved, the text joins the rule's name with a window that starts at 23
		// : 00.
		assertEquals("Block the blacklist(23 : 00 - 06 : 00)", shadowOf(notice).getContentText().toString());
		assertTrue(shadowOf(notice).isOngoing());
		// Switching to rule 0 removes the ongoing notification.
		main.findViewById(R.id.radio_no_intercept).performClick();
		assertNull(shadowOf(nm).getNotification(10));
	}
}
