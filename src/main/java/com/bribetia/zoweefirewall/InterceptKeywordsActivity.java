/*
 * Manages the message-filter keywords saved in default shared preferences under "keywords". The
 * user adds a keyword through InputKeywordActivity, and each list row has its own delete button.
 * keywordsList is the working copy: it is loaded once in onCreate. Every add or delete changes the
 * list first, then calls saveData, which rewrites the whole preference string and refreshes the
 * adapter.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class InterceptKeywordsActivity extends Activity implements View.OnClickListener {

	private ArrayList<String> keywordsList = new ArrayList<String>();
	private MyAdapter mAdapter;
	private SharedPreferences mPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intercept_keywords);
		// actionbar的设置
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.actionbar_title4);
		actionBar.setDisplayHomeAsUpEnabled(true);

		//给添加关键字按钮设置点击监听
		findViewById(R.id.tv_add_keywords).setOnClickListener(this);
		
		ListView listView = (ListView) findViewById(R.id.listView_keywords);
		
		mAdapter = new MyAdapter();
		// Must be assigned before LoadData runs, because loading reads from these preferences.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		//加载数据
		LoadData();
		listView.setAdapter(mAdapter);
	}

	//加载数据
	private void LoadData() {
		keywordsList =InterceptUtils.loadKeywords(mPreferences);
	}

	//保存数据
	private void saveData() {
		// Joins the keywords with "||" and no separator at either end, so ["loan", "win"] is
		// stored as "loan||win".
		StringBuilder sb = new StringBuilder();
		for (int i = 0;i < keywordsList.size();i++) {
			if (sb.length() != 0) {
				sb.append("||");
			}
			sb.append(keywordsList.get(i));
		}
		// commit writes the value synchronously, so the stored string matches the list before the
		// list view is refreshed.
		mPreferences.edit().putString("keywords", sb.toString()).commit();
		mAdapter.notifyDataSetChanged();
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
		case R.id.tv_add_keywords:
			// 新增关键字采用请求权结果来处理
			startActivityForResult(new Intent(this,InputKeywordActivity.class), 0);
			break;

		default:
			break;
		}
	}

	// 在start*Activity之后被系统调用，可以根据返回数据来做相应处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only result code 1000 carries a keyword; any other result, such as backing out of the
		// input screen, changes nothing.
		if (resultCode == 1000) {
			String keyword = data.getStringExtra("keyword");
			// Duplicates are rejected by exact, case-sensitive string match.
			if (keywordsList.contains(keyword)) {
				//如果关键字已经存在，就送出提示
				Toast.makeText(this, getResources().getString(R.string.context_toast_keywordexist), Toast.LENGTH_SHORT).show();
			} else {
				//不存在话，就将关键添加关键融入集合中
				keywordsList.add(keyword);
				//保存到配置文件
				saveData();
			}
		}
	}
	
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return keywordsList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_listview_keywords, null);
			}
			TextView etKeyword = (TextView) convertView.findViewById(R.id.tv_context_keywords);
			etKeyword.setText(keywordsList.get(position));
			
			// The listener is set again on every getView call, so a recycled row deletes the
			// keyword at its current position rather than the one it showed before.
			convertView.findViewById(R.id.btn_delete_keywords).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 点击删除按钮删除指定的关键字
					String keyword = keywordsList.get(position);
					// Removes by value, which takes out the first entry equal to the keyword at
					// this position.
					keywordsList.remove(keyword);
					
					//保存数据
					saveData();
				}
			});
			
			return convertView;
		}

	}
	
}
