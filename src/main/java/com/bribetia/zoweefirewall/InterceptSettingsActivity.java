/*
 * Settings screen whose controls write the preference keys InterceptService reads: the all-day or
 * timed window, its begin and end times, keyword filtering, notifications and the status icon.
 * Each click commits its key at once, and changes that affect the status icon call
 * InterceptUtils.changeNotification to refresh it.
 */
package com.bribetia.zoweefirewall;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class InterceptSettingsActivity extends Activity implements View.OnClickListener {

	private Button setKeywords;
	private CheckBox mFilter;
	private CheckBox notifications;
	private CheckBox showIconAlways;
	private View btnBeginTime;
	private View btnEndTime;
	private TextView mBeginTime;
	private TextView mEndTime;
	private View mBeginTimeTitle;
	private View mEndTimeTitle;
	private int hour;
	/**
	 * Set once in initialUI to the current time and used as the starting time of both pickers.
	 */
	private int minute;

	private SharedPreferences mPrefer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intercept_settings);
		mPrefer = PreferenceManager.getDefaultSharedPreferences(this);
		initialUI();
	}

	private void initialUI() {
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.actionbar_title2);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		RadioButton rbAllday = (RadioButton) findViewById(R.id.radio_allday);
		rbAllday.setOnClickListener(this);
		RadioButton rbSpecialTime = (RadioButton) findViewById(R.id.radio_special_time);
		rbSpecialTime.setOnClickListener(this);
		btnBeginTime = findViewById(R.id.btn_begintime);
		btnBeginTime.setOnClickListener(this);
		btnEndTime = findViewById(R.id.btn_endtime);
		btnEndTime.setOnClickListener(this);

		mBeginTime = (TextView) findViewById(R.id.tv_begintime);
		mEndTime = (TextView) findViewById(R.id.tv_endtime);
		mBeginTimeTitle = findViewById(R.id.tv_begintime_title);
		mEndTimeTitle = findViewById(R.id.tv_endtime_title);

		mFilter = (CheckBox) findViewById(R.id.checkBox_intercept_keywords);
		mFilter.setOnClickListener(this);
		setKeywords = (Button) findViewById(R.id.btn_set_keywords);
		setKeywords.setOnClickListener(this);
		showIconAlways = (CheckBox) findViewById(R.id.checkBox_show_icon);
		showIconAlways.setOnClickListener(this);
		// Defaults to true here, while the service treats a missing key as false.
		showIconAlways.setChecked(mPrefer.getBoolean("showIconAlways", true));
		notifications = (CheckBox) findViewById(R.id.checkBox_intercept_notification);
		notifications.setOnClickListener(this);
		notifications.setChecked(mPrefer.getBoolean("notifications", true));

		findViewById(R.id.btn_set_keywords).setOnClickListener(this);

		// 0 selects all day and disables the time controls; any other value selects the timed
		// window.
		if (mPrefer.getInt("intercept_time", 0) == 0) {
			rbAllday.setChecked(true);
			btnBeginTime.setEnabled(false);
			btnEndTime.setEnabled(false);
			mBeginTimeTitle.setEnabled(false);
			mEndTimeTitle.setEnabled(false);
			mBeginTime.setEnabled(false);
			mEndTime.setEnabled(false);
		} else {
			rbSpecialTime.setChecked(true);
			btnBeginTime.setEnabled(true);
			btnEndTime.setEnabled(true);
			mBeginTimeTitle.setEnabled(true);
			mEndTimeTitle.setEnabled(true);
			mBeginTime.setEnabled(true);
			mEndTime.setEnabled(true);
		}

		// Defaults use the "HH : MM" form that onTimeSet writes; the service trims around the
		// colon when parsing.
		mBeginTime.setText(mPrefer.getString("beginTime", "23 : 00"));
		mEndTime.setText(mPrefer.getString("endTime", "06 : 00"));
		boolean filterEnable = mPrefer.getBoolean("filterEnable", false);
		if (!filterEnable) {
			setKeywords.setEnabled(false);
		}
		mFilter.setChecked(filterEnable);

		Calendar cal = Calendar.getInstance();
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Intercept interval
		case R.id.radio_allday:
			// Switching modes only toggles the flag; saved begin and end times are kept.
			mPrefer.edit().putInt("intercept_time", 0).commit();
			btnBeginTime.setEnabled(false);
			btnEndTime.setEnabled(false);
			mBeginTimeTitle.setEnabled(false);
			mEndTimeTitle.setEnabled(false);
			mBeginTime.setEnabled(false);
			mEndTime.setEnabled(false);
			InterceptUtils.changeNotification(InterceptSettingsActivity.this, mPrefer);
			break;
		case R.id.radio_special_time:
			mPrefer.edit().putInt("intercept_time", 1).commit();
			btnBeginTime.setEnabled(true);
			btnEndTime.setEnabled(true);
			mBeginTimeTitle.setEnabled(true);
			mEndTimeTitle.setEnabled(true);
			mBeginTime.setEnabled(true);
			mEndTime.setEnabled(true);
			InterceptUtils.changeNotification(InterceptSettingsActivity.this, mPrefer);
			break;

		// Intercept keywords
		case R.id.checkBox_intercept_keywords:
			boolean isFilter = mFilter.isChecked();
			// The keywords button stays usable only while filtering is on.
			setKeywords.setEnabled(isFilter);
			mPrefer.edit().putBoolean("filterEnable", isFilter).commit();
			break;
		case R.id.btn_set_keywords:
			Intent intent = new Intent(this, InterceptKeywordsActivity.class);
			startActivity(intent);
			break;

		// Show icon in StatusBar
		case R.id.checkBox_show_icon:
			mPrefer.edit().putBoolean("showIconAlways", showIconAlways.isChecked()).commit();
			if (showIconAlways.isChecked()) {
				InterceptUtils.changeNotification(InterceptSettingsActivity.this, mPrefer);
			} else {
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
			}
			break;

		// Show notifications
		case R.id.checkBox_intercept_notification:
			mPrefer.edit().putBoolean("notifications", notifications.isChecked()).commit();
			break;

		case R.id.btn_begintime:
			showTimePickerDialog(getResources().getString(R.string.title_begintime), mBeginTime, true);
			break;
		case R.id.btn_endtime:
			showTimePickerDialog(getResources().getString(R.string.title_endtime), mEndTime, false);
			break;
		}
	}

	private void showTimePickerDialog(String title, final TextView tv, final boolean isBeginTime) {
		final TimePickerDialog timeDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Zero-pads each part: 7 and 5 become "07 : 05", 23 and 0 become "23 : 00".
				String time = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + " : "
						+ (minute < 10 ? "0" + minute : minute);
				tv.setText(time);
				if (isBeginTime) {
					mPrefer.edit().putString("beginTime", time).commit();
				} else {
					mPrefer.edit().putString("endTime", time).commit();
				}
				InterceptUtils.changeNotification(InterceptSettingsActivity.this, mPrefer);
			}
		}, hour, minute, true);
		timeDialog.setTitle(title);
		timeDialog.show();
	}

}
