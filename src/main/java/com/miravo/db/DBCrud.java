/*
 * Opens the app's SQLite database through one cached helper and offers thin query, insert, delete
 * and transaction calls over it. The first open creates every table in SCHEMA and seeds
 * mapp_datamanager with one row per DATA_MANAGERS entry. Each such row ties a data id to its local
 * table and its download bill type. Query results come back as maps from column name to text.
 * Transactions span several calls, so begin, success and end must be called in that order with the
 * same application context.
 */
package com.miravo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's local database: base data downloaded from the cloud and the barcode rules.
 */
public class DBCrud {

	private static final String DB_NAME = "mapp.db";

	/**
	 * SQLiteOpenHelper runs these in order only when the database file is first created, so a
	 * database that already exists keeps its old tables.
	 */
	private static final String[] SCHEMA = {
			"create table mapp_barconfig (pk_config text, configcode text, marker text, bartype text)",
			"create table mapp_barconfig_b (pk_config text, itemcode text, is_where text, xh integer)",
			"create table mapp_bd_material (pk_material text, code text, name text, materialbarcode text, erpcode text,"
					+ " skuid text, materialmnecode text, inTaxrate text, materialspec text, materialtype text, khbq text)",
			"create table mapp_bd_sku (id text, code text, name text, barcode text, productid text)",
			"create table mapp_bd_rack (pk_rack text, code text, name text, pk_stordoc text)",
			"create table mapp_stock (vbarcode text, cinvcode text, vbatchcode text, pk_stordoc text, pk_rack text,"
					+ " vbdefine1 text, vbdefine2 text, vbdefine3 text, nnum text)",
			"create table mapp_tmrule (ibarlength text, imaterialstart text, imateriallength text, ibatchstart text,"
					+ " ibatchlength text)",
			"create table mapp_extbasecontrast (suppliercode text, nccode text)",
			"create table mapp_ext_tmrule_h (pk_tmrule text, tmrule_name text, tmrule_length integer, separate text,"
					+ " total_item text, tzpos1 text, tz1 text, tzpos2 text, tz2 text, tzpos3 text, tz3 text)",
			"create table mapp_ext_tmrule_b (pk_tmrule text, term integer, tm_name text, rulestart text, term_length text,"
					+ " rule_id text, pda_field text, material_matching text, is_select text, memo text)",
			"create table mapp_bd_customdoc (id text, name text, custdocdefcode text)",
			"create table mapp_scm_sysinit (vfieldcode text, sysevaluate text)",
			"create table mapp_org_stockorg (id text, code text, name text)",
			"create table mapp_bd_stordoc (id text, code text, name text, org_id text)",
			"create table mapp_datamanager (idata integer primary key, idatatable text, downloadbilltype text,"
					+ " idatacount integer default 0, lastts text default '')" };

	/** 下载管理：idata、本地表、下载的单据类型 */
	private static final Object[][] DATA_MANAGERS = { { 101, "mapp_org_stockorg", "DOWNSTOCKORG" },
			{ 103, "mapp_bd_stordoc", "DOWNSTORDOC" }, { 112, "mapp_stock", "DOWNBARSTOCK" } };

	/**
	 * One helper for the whole process, bound to the application context kept in helperContext.
	 * getDb replaces it if a different application context shows up.
	 */
	private static SQLiteOpenHelper helper;
	private static Context helperContext;

	private static SQLiteDatabase getDb(Context context) {
		Context app = context.getApplicationContext();
		// Comparing application contexts, not the caller's own context, lets every activity share
		// the same helper and database connection.
		if (helper == null || helperContext != app) {
			if (helper != null) {
				helper.close();
			}
			helperContext = app;
			helper = new SQLiteOpenHelper(app, DB_NAME, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					for (String sql : SCHEMA) {
						db.execSQL(sql);
					}
					for (Object[] manager : DATA_MANAGERS) {
						// Each seed row gives idata, table and bill type; idatacount and lastts
						// take their defaults, 0 and the empty string.
						db.execSQL("insert into mapp_datamanager (idata, idatatable, downloadbilltype) values (?, ?, ?)", manager);
					}
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		// Opens the database on first use, running onCreate if the file is new, and hands back the
		// already open database on later calls.
		return helper.getWritableDatabase();
	}

	/** 每行为 列名→文本 */
	public static List<HashMap<String, String>> select(Context context, String sql, String... args) {
		// Each row becomes a new map: for "select id,name" a row reads {id=..., name=...}, and a
		// SQL NULL column maps to null. An empty result gives an empty list, not null.
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		try (Cursor cursor = getDb(context).rawQuery(sql, args)) {
			while (cursor.moveToNext()) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** 第一行，没有时为空 */
	public static HashMap<String, String> selectOneRow(Context context, String sql, String... args) {
		List<HashMap<String, String>> rows = select(context, sql, args);
		// An empty map for no rows lets callers call get and receive null instead of checking the
		// list first.
		return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
	}

	/** 第一行第一列 */
	public static String selectOne(Context context, String sql, String... args) {
		try (Cursor cursor = getDb(context).rawQuery(sql, args)) {
			// Gives null when the query has no rows, otherwise the first column of the first row
			// as text.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	public static void execSql(Context context, String sql, Object... args) {
		getDb(context).execSQL(sql, args);
	}

	public static void insert(Context context, String table, Map<String, String> row) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, String> entry : row.entrySet()) {
			values.put(entry.getKey(), entry.getValue());
		}
		// insertOrThrow throws an SQLException when the insert fails, for instance on a column the
		// table lacks. That lets the caller roll back an open transaction.
		getDb(context).insertOrThrow(table, null, values);
	}

	public static void delete(Context context, String table) {
		// With no where clause, every row of the table is removed.
		getDb(context).delete(table.trim(), null, null);
	}

	public static void beginTransaction(Context context) {
		getDb(context).beginTransaction();
	}

	/**
	 * Marks the open transaction for commit: endTransaction then commits, and without this call it
	 * rolls back.
	 */
	public static void successTransaction(Context context) {
		getDb(context).setTransactionSuccessful();
	}

	public static void endTransaction(Context context) {
		getDb(context).endTransaction();
	}
}
