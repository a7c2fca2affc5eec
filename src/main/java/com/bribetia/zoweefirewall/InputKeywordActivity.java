/*
 * Asks for a keyword and returns it trimmed in the extra "keyword" with result code 1000. Input
 * that is blank after trimming shows a hint toast and keeps the screen open.
 */
package com.bribetia.zoweefirewall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 输入关键字
 */
public class InputKeywordActivity extends Activity implements
		View.OnClickListener {

	private EditText editText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取消标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_input_keyword);

		editText = (EditText)findViewById(R.id.editText_input);
		findViewById(R.id.button_save_input).setOnClickListener(this);
		findViewById(R.id.button_cancel_input).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cancel_input:
			this.finish();
			break;
		case R.id.button_save_input:
			// Trimming makes whitespace-only input count as empty, and the returned keyword has no
			// leading or trailing spaces; for example, "  ad " is returned as "ad".
			String keyword = editText.getText().toString().trim();
			if(keyword == null || keyword.length() == 0) {
				Toast.makeText(this,getResources().getString(R.string.context_hint_inputkeyword),Toast.LENGTH_SHORT).show();
			} else {
				Intent data = new Intent();
				data.putExtra("keyword", keyword);
				// 1000 is the code the caller must check to read the keyword. Cancel finishes
				// without setting any result.
				setResult(1000, data);
				this.finish();
			}
			break;

		default:
			break;
		}
	}

}
