/*
 * Downloads one data manager's rows: posts a condition and the stored last timestamp under the
 * manager's bill type. Every returned item is then written into the manager's table in one
 * transaction, together with the new count and timestamp.
 */
package com.miravo.util;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miravo.api.service.JsonWebService;
import com.miravo.db.DBCrud;
import com.miravo.vo.DataManagerVO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Downloads a data manager's rows from the cloud into its local table.
 */
public class DownLoadData {

	/**
	 * @return null on success, else the error
	 */
	public static String doDataDown(Context context, DataManagerVO manag, JSONObject condition, boolean loading) {
		try {
			JSONObject param = new JSONObject();
			param.put("condition", condition);
			param.put("lastts", ValueFormat.strToStr(manag.getLastts()));
			String result = new JsonWebService(context, loading).doService(param.toString(),
					manag.getDownloadbilltype());
			JsonObject json = JsonUtil.parseJsonStr(result);
			// Any code but 200 returns the server's message and writes nothing.
			if (!"200".equals(ValueFormat.strToStr(json.get("code")))) {
				return ValueFormat.strToStr(json.get("message"));
			}
			int count = 0;
			// The inserts and the manager update commit together. If any insert throws,
			// successTransaction is skipped, endTransaction rolls back, and the catch below
			// returns the error.
			DBCrud.beginTransaction(context);
			try {
				for (JsonElement item : json.getAsJsonArray("data")) {
					Map<String, String> row = new HashMap<String, String>();
					for (Map.Entry<String, JsonElement> field : item.getAsJsonObject().entrySet()) {
						// Keys are the item's field names and must match the table's columns; a
						// JSON null is stored as SQL NULL.
						row.put(field.getKey(), field.getValue().isJsonNull() ? null : ValueFormat.strToStr(field.getValue()));
					}
					DBCrud.insert(context, manag.getIdatatable(), row);
					count++;
				}
				DBCrud.execSql(context, "update mapp_datamanager set idatacount = ?, lastts = ? where idata = ?",
						count, ValueFormat.strToStr(json.get("ts")), manag.getIdata());
				DBCrud.successTransaction(context);
			} finally {
				DBCrud.endTransaction(context);
			}
			return null;
		} catch (Exception e) {
			// Falls back to toString, which includes the class name, when the message is missing,
			// so a caught exception never yields null.
			return ValueFormat.isNull(e.getMessage()) ? e.toString() : e.getMessage();
		}
	}
}
