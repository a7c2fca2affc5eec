/*
 * Robolectric tests that use the list screen as a person would. The screen is opened from the main
 * screen, an add-dialog entry is picked, the child screen is filled in and saved, its result is
 * fed back, and the rows are read back as text. choose stores the started intent in started, and
 * back reuses it, so every back must follow the choose that opened that screen. Database contents
 * are checked with FireWallProviderTest's helpers.
 */
package com.bribetia.zoweefirewall;

import static com.bribetia.zoweefirewall.FireWallProviderTest.BLACK;
import static com.bribetia.zoweefirewall.FireWallProviderTest.WHITE;
import static com.bribetia.zoweefirewall.FireWallProviderTest.numbers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import devicestub.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlackWhiteListActivityTest {

	private BlackWhiteListActivity list;
	private Intent started;

	@Before
	public void openFromTheMainScreen() {
		FireWallMainActivity main = Launcher.startApp();
		main.findViewById(R.id.btn_setlist).performClick();
		// The list screen is built from the intent that the main screen's setlist button started,
		// so it opens the same way it does in the app.
		list = Robolectric.buildActivity(BlackWhiteListActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
	}

	/** Picks a choice of a list's add dialog and opens the screen that it starts. */
	private <T extends Activity> T choose(int addId, int which, Class<T> screen) {
		list.findViewById(addId).performClick();
		// which is the index in the add dialog: 0 is by hand, and 1 to 3 are the sources that
		// ContactsListActivity lists.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		started = shadowOf(list).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Hands a finished screen's result back to the list screen. */
	private void back(Activity screen) {
		assertTrue(screen.isFinishing());
		// The child screen's own result code and intent reach onActivityResult, which reloads only
		// for codes 100 and 101.
		shadowOf(list).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private HandAddActivity byHand(int addId, String phone, String remark) {
		HandAddActivity hand = choose(addId, 0, HandAddActivity.class);
		((EditText) hand.findViewById(R.id.phone_firewall)).setText(phone);
		((EditText) hand.findViewById(R.id.remark_firewall)).setText(remark);
		hand.findViewById(R.id.button_save).performClick();
		// back runs even when the save fails; it asserts that the screen finished either way.
		back(hand);
		return hand;
	}

	/** What a list shows: "name/number" a row, or its tip when empty. */
	private String shown(int listId, int tipsId) {
		ListView listView = (ListView) list.findViewById(listId);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// Each row is built fresh with a null convertView, so the adapter's full getView path
			// runs.
			View row = listView.getAdapter().getView(i, null, listView);
			sb.append(sb.length() == 0 ? "" : " ")
					.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append('/')
					.append(((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		boolean tips = list.findViewById(tipsId).getVisibility() == View.VISIBLE;
		// The tip must be visible exactly when no rows were read.
		assertEquals(sb.length() == 0, tips);
		return sb.toString();
	}

	private String black() {
		return shown(R.id.listView_blacklist, R.id.tv_tips_blacklist);
	}

	private String white() {
		return shown(R.id.listView_whitelist, R.id.tv_tips_whitelist);
	}

	@Test
	public void numberAddedByHandIsListedAndMovesBetweenLists() {
		assertEquals("", black());
		byHand(R.id.tv_add_blacklist, "13800000000", "Spam");
		assertEquals("Spam/13800000000", black());
		// Adding the same number to the whitelist moves it there; with an empty remark the row
		// shows the number in both lines.
		byHand(R.id.tv_add_whitelist, "13800000000", "");
		assertEquals("", black());
		assertEquals("13800000000/13800000000", white());
	}

	@Test
	public void handAddUpdatesAKnownNumberAndSavesNoEmptyOne() {
		byHand(R.id.tv_add_blacklist, "111", "a");
		HandAddActivity again = byHand(R.id.tv_add_blacklist, "111", "b");
		// A number already on the list returns RESULT_CANCELED and a toast, yet the remark in the
		// table still changes from "a" to "b".
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		assertEquals("Remark updated", ShadowToast.getTextOfLatestToast());
		assertEquals("b", FireWallProviderTest.column(BLACK, "contact_name"));
		// An empty number is not saved, so the table keeps only "111".
		HandAddActivity empty = byHand(R.id.tv_add_blacklist, "", "c");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
		assertEquals("111", numbers(BLACK));
	}

	@Test
	public void pickedContactsGoToTheBlacklist() {
		InterceptServiceTest.contact("Ann", "111");
		InterceptServiceTest.contact("Bob", "222");
		ContactsListActivity pick = choose(R.id.tv_add_blacklist, 1, ContactsListActivity.class);
		assertEquals(1, started.getIntExtra("type", -1));
		final View loading = pick.findViewById(R.id.progressBar_contactlist);
		// The contacts load off the main thread; the hidden progress bar marks that they have
		// arrived.
		Launcher.waitFor(() -> loading.getVisibility() == View.GONE);

		pick.findViewById(R.id.textView_add_contactslist).performClick();
		// Saving with nothing picked shows a toast and keeps the screen open.
		assertEquals("Pick at least one number", ShadowToast.getTextOfLatestToast());
		assertFalse(pick.isFinishing());

		ListView rows = (ListView) pick.findViewById(R.id.listView_contactslist);
		for (int i = 0; i < 2; i++) {
			// Clicking each of the two rows picks both contacts before saving.
			rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, 0);
		}
		pick.findViewById(R.id.textView_add_contactslist).performClick();
		back(pick);
		// Bob was inserted after Ann, and the list is sorted newest first.
		assertEquals("Bob/222 Ann/111", black());
	}

	@Test
	public void whitelistOffersHandAndContactsOnly() {
		list.findViewById(R.id.tv_add_whitelist).performClick();
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, shadowOf(choices).getItems().length);
		shadowOf(choices).clickOnItem(1);
		// The whitelist's contacts entry opens ContactsListActivity with type 0.
		assertEquals(0, shadowOf(list).getNextStartedActivity().getIntExtra("type", -1));
	}

	@Test
	public void callLogAndInboxListEachNumberOnce() {
		InterceptServiceTest.contact("Ann", "111");
		for (String number : new String[] { "111", "222", "111" }) {
			// Number 111 appears twice in both the call log and the inbox, yet each screen must
			// show only two rows.
			InterceptServiceTest.insert("content://call_log/calls", "number", number, "type", "1");
			InterceptServiceTest.insert("content://sms/inbox", "address", number);
		}
		for (int type = 2; type <= 3; type++) {
			ContactsListActivity pick = choose(R.id.tv_add_blacklist, type, ContactsListActivity.class);
			final ListView rows = (ListView) pick.findViewById(R.id.listView_contactslist);
			Launcher.waitFor(() -> rows.getAdapter() != null);
			assertEquals(2, rows.getAdapter().getCount());
			View row = rows.getAdapter().getView(0, null, rows);
			// The inbox's first row shows the contact name "Ann", while the call log's first row
			// shows an empty name.
			assertEquals(type == 3 ? "Ann" : "", ((TextView) row.findViewById(R.id.tv_name_contactslist)).getText());
		}
	}

	@Test
	public void longPressRemovesAnEntry() {
		byHand(R.id.tv_add_whitelist, "111", "");
		byHand(R.id.tv_add_whitelist, "222", "");
		ListView rows = (ListView) list.findViewById(R.id.listView_whitelist);
		// Position 0 is "222" because the list is newest first, so "111" should remain.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any queued work before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("111", numbers(WHITE));
		assertEquals("111/111", white());
	}
}
