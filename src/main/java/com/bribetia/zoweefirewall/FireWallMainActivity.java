/*
 * Main settings screen for interception. Five radio buttons store rule 0–4 under "interceptRule"
 * in the default SharedPreferences and refresh the notification through InterceptUtils. A label
 * shows the time window, read from "intercept_time", "beginTime" and "endTime" each time the
 * screen resumes. Three buttons open the list, settings and record screens, and onCreate starts
 * InterceptService every time the activity is created.
 */
package com.bribetia.zoweefirewall;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * 防火墙主界面，设置拦截规则
 */
public class FireWallMainActivity extends Activity implements View.OnClickListener {

	private TextView tvInterceptTime;//显示时间段
	private SharedPreferences share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fire_wall_main);
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.actionbar_title0);
		actionBar.setDisplayHomeAsUpEnabled(true);
		share = PreferenceManager.getDefaultSharedPreferences(this);
		initalUI();
        // Calling startService on a service that is already running delivers another start to the
        // same instance rather than creating a new one.
        startService(new Intent(this, InterceptService.class));		
	}

	private void initalUI() {
		RadioButton radio1 = (RadioButton)findViewById(R.id.radio_no_intercept);
		radio1.setOnClickListener(this);
		RadioButton radio2 = (RadioButton)findViewById(R.id.radio_blacklist_intercept);
		radio2.setOnClickListener(this);
		RadioButton radio3 = (RadioButton)findViewById(R.id.radio_not_contact_intercept);
		radio3.setOnClickListener(this);
		RadioButton radio4 = (RadioButton)findViewById(R.id.radio_whitelist_accept);
		radio4.setOnClickListener(this);
		RadioButton radio5 = (RadioButton)findViewById(R.id.radio_all_intercept);
		radio5.setOnClickListener(this);
		findViewById(R.id.btn_setlist).setOnClickListener(this);
		findViewById(R.id.btn_setinterceptrulerule).setOnClickListener(this);
		findViewById(R.id.btn_setrecord).setOnClickListener(this);
		tvInterceptTime = (TextView)findViewById(R.id.tv_intercepttime_main);
		
		//初始化UI与SP存储的数据
		int interceptRule = share.getInt("interceptRule", 0);
		switch (interceptRule) {
		case 0:
			radio1.setChecked(true);
			//不拦截，不显示时间段
			tvInterceptTime.setVisibility(View.INVISIBLE);
			break;
		case 1:
			radio2.setChecked(true);
			//显示拦截时间段
			tvInterceptTime.setVisibility(View.VISIBLE);
			break;
		case 2:
			radio3.setChecked(true);
			//显示拦截时间段
			tvInterceptTime.setVisibility(View.VISIBLE);
			break;
		case 3:
			radio4.setChecked(true);
			//显示拦截时间段
			tvInterceptTime.setVisibility(View.VISIBLE);
			break;
		case 4:
			radio5.setChecked(true);
			//显示拦截时间段
			tvInterceptTime.setVisibility(View.VISIBLE);
			break;

		default:
			radio1.setChecked(true);
			//不拦截，不显示时间段
			tvInterceptTime.setVisibility(View.INVISIBLE);
			break;
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//每次OnResume都显示最新的时间数据
		int timeRule = share.getInt("intercept_time", 0);
		if(timeRule == 0) {
			//全天
			tvInterceptTime.setText("("+getString(R.string.radio_allday)+")");
		} else {
			//定时
			String beginTime = share.getString("beginTime", "23 : 00");
			String endTime = share.getString("endTime", "06 : 00");
			tvInterceptTime.setText("("+beginTime+" - "+endTime+")");
		}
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
		// For the home button, finish() runs and the superclass result is still returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.radio_no_intercept:
			//选择不拦截，不显示时间段
			share.edit().putInt("interceptRule", 0).commit();
			InterceptUtils.changeNotification(this, share);
			tvInterceptTime.setVisibility(View.INVISIBLE);
			break;
		case R.id.radio_blacklist_intercept:
			//选择拦截黑名单中电话,且在选定时间段内
			share.edit().putInt("interceptRule", 1).commit();
			InterceptUtils.changeNotification(this, share);
			tvInterceptTime.setVisibility(View.VISIBLE);
			break;
		case R.id.radio_not_contact_intercept:
			//选择拦截陌生电话，包括黑名单，且在选定时间段内
			share.edit().putInt("interceptRule", 2).commit();
			InterceptUtils.changeNotification(this, share);
			tvInterceptTime.setVisibility(View.VISIBLE);
			break;
		case R.id.radio_whitelist_accept:
			//只接受白名单中电话，拦截所有电话，包括黑名单，且在选定时间段内
			share.edit().putInt("interceptRule", 3).commit();
			InterceptUtils.changeNotification(this, share);
			tvInterceptTime.setVisibility(View.VISIBLE);
			break;
		case R.id.radio_all_intercept:
			//拦截所有电话，包括黑名单，且在选定时间段内
			share.edit().putInt("interceptRule", 4).commit();
			InterceptUtils.changeNotification(this, share);
			tvInterceptTime.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_setlist:
			startActivity(new Intent(this, BlackWhiteListActivity.class));
			break;
		case R.id.btn_setinterceptrulerule:
			startActivity(new Intent(this, InterceptSettingsActivity.class));
			break;
		case R.id.btn_setrecord:
			startActivity(new Intent(this, InterceptRecordActivity.class));
			break;
		default:
			break;
		}
	}

}
