/*
 * Creates the SQLite database firewall.db with three tables: blacklist and whitelist with the same
 * columns, and interceptlist for interception records. Two triggers keep a number from staying in
 * both lists: inserting it into one list deletes it from the other.
 */
package com.bribetia.zoweefirewall;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** 
 * 数据库创建与升级
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	public DataBaseHelper(Context context) {
		// The schema version is 1. onUpgrade runs only when this number is raised.
		super(context, "firewall.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String blackListSql = "CREATE TABLE blacklist ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "contact_name TEXT, "
				+ "phone_number TEXT, " + "intercept_call_times TEXT, "
				+ "intercept_sms_times TEXT" + ");";
		String whiteListSql = "CREATE TABLE whitelist ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "contact_name TEXT, "
				+ "phone_number TEXT, " + "intercept_call_times TEXT, "
				+ "intercept_sms_times TEXT" + ");";
		// Times, types and ids are all stored as TEXT, so any ordering or comparison on them is
		// textual.
		String interceptListSql = "CREATE TABLE interceptlist ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"//id
				+ "phone_number TEXT, "//电话号码
				+ "intercept_time TEXT, "//拨打或接收时间
				+ "intercept_type TEXT, "//拦截类型 电话or短信
				+ "intercept_content TEXT, "//拦截内容
				+ "intercept_thread_id TEXT, "//短信id
				+ "intercept_sim_id TEXT " //双卡id
				+ ");";
		// The tables must exist before createTriggers runs, because each trigger names both list
		// tables.
		db.execSQL(blackListSql);
		db.execSQL(whiteListSql);
		db.execSQL(interceptListSql);
		//添加一个触发器，将黑名单和白名单互斥
		createTriggers(db);
	}
	//黑名单、白名单互斥触发器
	private void createTriggers(SQLiteDatabase db) {
		// These fire only on INSERT. Updating a row's phone_number does not remove a matching row
		// from the other list.
		String triggerSql1 = "CREATE TRIGGER blacklist_insert "
				 + "   AFTER INSERT ON blacklist BEGIN "
				 + "   DELETE FROM whitelist " 
				 + "    WHERE phone_number=NEW.phone_number; END";
		String triggerSql2 = "CREATE TRIGGER whitelist_insert "
				 + "   AFTER INSERT ON whitelist BEGIN "
				 + "   DELETE FROM blacklist " 
				 + "    WHERE phone_number=NEW.phone_number; END";
		db.execSQL(triggerSql1);
		db.execSQL(triggerSql2);
	}

	/**
	 * Holds no migration steps; version 1 is the only version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
