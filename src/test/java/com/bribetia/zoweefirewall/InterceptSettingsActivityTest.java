/*
 * Robolectric tests that drive the intercept settings screen, the keyword list and the keyword
 * input screen through clicks, and check both the views and the default SharedPreferences those
 * screens write. Each screen is reached by clicking its button on the screen before and building
 * the activity from the intent that click recorded, so it starts as it would in the app. Keywords
 * are stored as one string joined by "||", which the keyword test reads back after every add and
 * delete.
 */
package com.bribetia.zoweefirewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InterceptSettingsActivityTest {

	/**
	 * The application's default preferences, the store the screens write; tests read them right
	 * after a click to check what was persisted.
	 */
	private final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** Opens the screen that a button of the given screen starts. */
	static <T extends Activity> T open(Activity from, int buttonId, Class<T> screen) {
		from.findViewById(buttonId).performClick();
		// Under Robolectric the click only records the intent; if the button started nothing,
		// intent is null and the next line throws instead of asserting.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the views exist and any saved preferences are
		// already loaded when the test clicks.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private InterceptSettingsActivity openSettings() {
		return open(Robolectric.buildActivity(FireWallMainActivity.class).setup().get(), R.id.btn_setinterceptrulerule,
				InterceptSettingsActivity.class);
	}

	@Test
	public void timedWindowEnablesTheTimesAndSavesThePickedTime() {
		InterceptSettingsActivity settings = openSettings();
		assertFalse(settings.findViewById(R.id.btn_begintime).isEnabled());
		settings.findViewById(R.id.radio_special_time).performClick();
		// The default 0 makes a missing key fail the check; selecting the timed window must save
		// 1, and selecting all day later must save 0.
		assertEquals(1, prefs.getInt("intercept_time", 0));
		assertTrue(settings.findViewById(R.id.btn_begintime).isEnabled());

		settings.findViewById(R.id.btn_endtime).performClick();
		// The end-time button is expected to show a TimePickerDialog, which is the latest dialog
		// right after the click.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(7, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Flushes work the dialog click posted to the main looper, so the saved time and the label
		// are read after they are set.
		shadowOf(Looper.getMainLooper()).idle();
		// Hour 7 and minute 5 give "07 : 05": each is padded to two digits and joined by " : ".
		assertEquals("07 : 05", prefs.getString("endTime", null));
		assertEquals("07 : 05", ((TextView) settings.findViewById(R.id.tv_endtime)).getText().toString());

		settings.findViewById(R.id.radio_allday).performClick();
		assertEquals(0, prefs.getInt("intercept_time", 1));
		assertFalse(settings.findViewById(R.id.tv_endtime).isEnabled());
	}

	@Test
	public void checkboxesSaveTheirSettings() {
		InterceptSettingsActivity settings = openSettings();
		assertFalse(settings.findViewById(R.id.btn_set_keywords).isEnabled());
		// The keywords button stays disabled until this checkbox saves filterEnable as true.
		settings.findViewById(R.id.checkBox_intercept_keywords).performClick();
		assertTrue(prefs.getBoolean("filterEnable", false));
		assertTrue(settings.findViewById(R.id.btn_set_keywords).isEnabled());
		open(settings, R.id.btn_set_keywords, InterceptKeywordsActivity.class);

		settings.findViewById(R.id.checkBox_show_icon).performClick();
		settings.findViewById(R.id.checkBox_intercept_notification).performClick();
		// The default true makes a missing key fail too, so a single click on each box must save
		// false.
		assertFalse(prefs.getBoolean("showIconAlways", true));
		assertFalse(prefs.getBoolean("notifications", true));
	}

	/** Types a keyword on the input screen and hands the result back to the keyword list. */
	private InputKeywordActivity type(InterceptKeywordsActivity keywords, String keyword) {
		InputKeywordActivity input = open(keywords, R.id.tv_add_keywords, InputKeywordActivity.class);
		((EditText) input.findViewById(R.id.editText_input)).setText(keyword);
		input.findViewById(R.id.button_save_input).performClick();
		// Hands the input screen's result to the list's onActivityResult, as the system would once
		// the input screen finishes.
		shadowOf(keywords).receiveResult(input.getIntent(), shadowOf(input).getResultCode(),
				shadowOf(input).getResultIntent());
		return input;
	}

	@Test
	public void keywordsAreAddedOnceListedAndDeleted() {
		// commit() writes synchronously, so "ad" is stored before the list screen loads it.
		prefs.edit().putString("keywords", "ad").commit();
		InterceptKeywordsActivity keywords = Robolectric.buildActivity(InterceptKeywordsActivity.class).setup().get();
		// The surrounding spaces are trimmed and the word is appended after "||", turning "ad"
		// into "ad||loan".
		type(keywords, " loan ");
		assertEquals("ad||loan", prefs.getString("keywords", null));
		ListView list = (ListView) keywords.findViewById(R.id.listView_keywords);
		assertEquals(2, list.getAdapter().getCount());

		// A blank entry keeps the input screen open with a toast and leaves the stored string
		// unchanged.
		InputKeywordActivity blank = type(keywords, "  ");
		assertFalse(blank.isFinishing());
		assertEquals("Enter a keyword", ShadowToast.getTextOfLatestToast());
		type(keywords, "loan");
		assertEquals("This keyword is already listed", ShadowToast.getTextOfLatestToast());
		assertEquals("ad||loan", prefs.getString("keywords", null));

		// Row 0 holds "ad"; its delete button removes it from storage and from the adapter,
		// leaving "loan".
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete_keywords).performClick();
		assertEquals("loan", prefs.getString("keywords", null));
		assertEquals(1, list.getAdapter().getCount());
	}
}
