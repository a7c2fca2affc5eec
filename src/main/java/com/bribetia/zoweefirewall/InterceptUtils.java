/*
 * Shows, refreshes or removes an ongoing status-bar notification that describes the current
 * intercept rule and its time window, and reads the saved keyword list, all from
 * SharedPreferences. changeNotification does nothing unless "showIconAlways" is set. When
 * "interceptRule" is 0 it cancels notification 10; otherwise it posts notification 10 with text
 * from getContent. Using the same id for cancel and notify means each call replaces or removes one
 * entry.
 */
package com.bribetia.zoweefirewall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class InterceptUtils {
	
	public static void changeNotification(Context context, SharedPreferences preference) {
		if (preference.getBoolean("showIconAlways", false)) {
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			if(preference.getInt("interceptRule", 0) == 0) {//NO Intercept
				nm.cancel(10);
				return;
			}
			
			String msg = "";
			if(preference.getInt("interceptRule", 0) == 0) {
				msg = context.getString(R.string.radio_no_intercept);
			}else {
				msg = getContent(context, preference);
			}

			// Notification shortcut
			Notification note = new Notification(R.drawable.ic_firewall_notify,
					context.getResources().getString(R.string.title_notification),
					System.currentTimeMillis());

			Intent intent = new Intent(context, FireWallMainActivity.class);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so tapping the
			// notification always opens FireWallMainActivity.
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			note.setLatestEventInfo(context, context.getResources().getString(R.string.title_notification), msg, pi);
			note.flags |= Notification.FLAG_ONGOING_EVENT;      // 不能清除
			note.flags |= Notification.FLAG_NO_CLEAR;
			nm.notify(10, note);
		}
	}
	
public static String getContent(Context context, SharedPreferences preference) {
		
		int ruleIndex = preference.getInt("interceptRule", 0);
		String[] ruleNames = context.getResources().getStringArray(R.array.array_rule_intercept);
		
		// The stored rule index must lie within the string array's bounds.
		String content = ruleNames[ruleIndex];
		
		// With the default times the result is, for example, the rule name followed by "(23 : 00 -
		// 06 : 00)".
		if(preference.getInt("intercept_time", 0) == 0) {
			content += "(" + context.getString(R.string.radio_allday) + ")";
		}else {
			String beginTime = preference.getString("beginTime", "23 : 00");
			String endTime = preference.getString("endTime", "06 : 00");
			content = content + "(" + beginTime + " - " + endTime + ")";
		}
		
		return content;
	}
public static ArrayList<String> loadKeywords(SharedPreferences preference) {
	ArrayList<String> mList = new ArrayList<String>();
	String sResult = preference.getString("keywords", "");
	if(sResult.length() > 0){
		// StringTokenizer treats each '|' as a separate delimiter and skips empty tokens, so
		// "a||b|c" yields a, b and c.
		StringTokenizer st = new StringTokenizer(sResult, "||");
		while (st.hasMoreTokens()) {
			String sTemp = st.nextToken();
			if(sTemp.equals("")) {
				continue;
			}
			try {
				mList.add(sTemp);
			}catch (Exception e) {
				continue;
			}
		}
	}
	
	return mList;
}
}
