/*
 * Form for adding a number, with a remark, to the blacklist or whitelist, or for renaming one
 * already listed. The target table is picked by the boolean extra "isBlacklist", which defaults to
 * the whitelist. Save queries the table for the number, then updates contact_name or inserts a new
 * row, and the screen closes either way.
 */
package com.bribetia.zoweefirewall;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 手动添加或修改黑名单或白名单
 */
public class HandAddActivity extends Activity implements View.OnClickListener {

	private boolean isBlacklist;//是否黑名单 true：黑名单，false：白名单
	private EditText mPhoneNm;
	private EditText mRemark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取消标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_hand_add);
		
		isBlacklist = getIntent().getBooleanExtra("isBlacklist", false);
		mPhoneNm = (EditText)findViewById(R.id.phone_firewall);
		mRemark = (EditText)findViewById(R.id.remark_firewall);
		findViewById(R.id.button_save).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cancel:
			this.finish();
			break;
		case R.id.button_save:
			String phone = mPhoneNm.getText().toString();
			String name = mRemark.getText().toString();
			// An empty number writes nothing. The screen still finishes below with no result set.
			if (!TextUtils.isEmpty(phone)) {
				Uri uri;
				if (isBlacklist) {
					uri = Uri.parse("content://com.bribetia.zoweefirewall/blacklist");
				} else {
					uri = Uri.parse("content://com.bribetia.zoweefirewall/whitelist");
				}
				Log.d("test",""+isBlacklist);
				Cursor cursor = getContentResolver().query(uri, null,
						"phone_number=?", new String[] { phone },
						null);
				// For an existing number only contact_name changes, and no result code is set. The
				// caller receives 100 only after the insert branch.
				if (cursor.getCount() > 0) {//如果数据库存在，则修改
					ContentValues values = new ContentValues();
					values.put("contact_name", name);
					getContentResolver().update(uri, values,
							"phone_number=?",
							new String[] { phone });
					Toast.makeText(this,
							getResources().getString(R.string.title_update_sucess),
							Toast.LENGTH_SHORT).show();
				} else {//如果数据库不存在，则添加
					ContentValues values = new ContentValues();
					values.put("phone_number", phone);
					values.put("contact_name", name);
					// A null Uri suppresses the success toast, but result 100 is still set below.
					Uri result = getContentResolver().insert(uri, values);
					if (result != null) {
						Toast.makeText(this,
								getResources().getString(R.string.title_add_sucess),
								Toast.LENGTH_SHORT).show();
					}
					Intent data = new Intent();
					setResult(100, data);
				}
				cursor.close();
			}
			// Reached after cancel-free saves of every kind, including an empty number, so Save
			// always closes the screen.
			this.finish();
			break;

		default:
			break;
		}
	}
}
