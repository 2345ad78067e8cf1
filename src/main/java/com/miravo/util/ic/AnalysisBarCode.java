/*
 * Turns a scanned code into a map of field values for the current screen and hands it back through
 * IAfterBarCode callbacks. analy_BarCode sorts each scan into one of several kinds: a serial
 * suffix, a link, a code split by mapp_barconfig items, a rack code, or a code parsed by the
 * material rules in mapp_ext_tmrule_h/_b. When those fail it falls back to local material and
 * stock tables and, where needed, a data download. Results live in static fields shared by every
 * method, keyed by lastBarcode, so the getters reparse only for a new code. setActivity must run
 * first, because the activity supplies database access, dialogs and callbacks. Pickers block in a
 * nested Looper.loop that their click handlers end by throwing.
 */
package com.miravo.util.ic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miravo.api.service.anshi.AnShiJsonWebService;
import com.miravo.application.MappApplication;
import com.miravo.db.DBCrud;
import com.miravo.db.DataMagDBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.adapter.SelMaterialAdapter;
import com.miravo.ui.base.ICBaseActivity;
import com.miravo.ui.dialog.ShowMsgDialog;
import com.miravo.ui.homemade.HomeMadeLLSMSCgrkActivity;
import com.miravo.ui.inter.IAfterBarCode;
import com.miravo.ui.rkgl.CgrkCollectDataActivity;
import com.miravo.ui.sscx.WlxclActivity;
import com.miravo.util.DateUtil;
import com.miravo.util.DownLoadData;
import com.miravo.util.JsonUtil;
import com.miravo.util.MingToAn;
import com.miravo.util.Pfxx;
import com.miravo.util.QLLog;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ValueFormat;
import com.miravo.vo.DataManagerVO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * All state is static, so there is one current parse result for every caller and screen, and each
 * new parse replaces it.
 */
public class AnalysisBarCode {

	/**
	 * Keys used in barCodeMap for the material code, SKU id, lsh value, serial code and quantity;
	 * the getters below read the result through these names.
	 */
	public static final String FIELD_CINVCODE = "cinvcode";

	public static final String FIELD_SKU = "skuid";

	public static final String FIELD_LSH = "lsh";

	public static final String FIELD_SERIALCODE = "serialcode";

	public static final String FIELD_NNUM = "nnum";

	/**
	 * Bar types stored in mapp_barconfig.bartype. Type 01 is split into configured items or parsed
	 * by material rules. Type 02 is tried as a rack code, then as a material or stock barcode.
	 * Types 03 and 04 are accepted with no parsing.
	 */
	public static final String BARTYPE_04 = "04";

	public static final String BARTYPE_03 = "03";

	public static final String BARTYPE_02 = "02";

	public static final String BARTYPE_01 = "01";

	/**
	 * Screen that started the current parse; every query, dialog, toast and callback here goes
	 * through it, and setActivity clears the cached result when it changes.
	 */
	private static Activity activity;

	/**
	 * Cache key: analy_BarCode returns at once, reusing the stored maps, when the same text is
	 * scanned again. It is set by the parse paths themselves, and setting it to null or empty
	 * resets all state.
	 */
	private static String lastBarcode = "";

	/**
	 * Field values of the last parse, passed to afterMaterial; most paths replace the map rather
	 * than clear it, so a reference taken earlier keeps the old values.
	 */
	private static HashMap<String, String> barCodeMap = new HashMap<String, String>();

	/**
	 * Field names the caller should match on, filled from is_where config rows, selected rule
	 * items and the material lookups; entries are appended without a duplicate check.
	 */
	private static List<String> whereFields = new ArrayList<String>();

	/**
	 * Config row from mapp_barconfig_b for each item code, filled by getQrConfigDetail.
	 */
	private static HashMap<String, HashMap<String, String>> itemConfigMap = new HashMap<String, HashMap<String, String>>();

	/**
	 * Set when a parsed field is lsh or a stock row was matched; isLsh and isOneHas report it.
	 */
	private static boolean islsh = false;

	/**
	 * Set when a parsed field is serialcode; read by isSerial and isOneHas.
	 */
	private static boolean isSerial = false;

	/**
	 * Type taken from the matched config row or chosen from the code's shape. initVariableValue
	 * does not reset it, so it keeps the previous value when a configured-code lookup finds no
	 * row.
	 */
	private static String bartype = "";

	/**
	 * True only when a mapp_barconfig row matched the text after '[@]'. It gates the check that
	 * pk_config and bartype are filled in, and like bartype it survives initVariableValue.
	 */
	private static boolean iswmgz = false;
	/**
	 * Set once the production-date prompt in analy_extRule has been shown, so later passes skip
	 * that check until analy_BarCode resets it; analy_BarCodeException does not reset it.
	 */
	static boolean isOLShowFlag = false;

	/**
	 * Parses one scan. With isexec true it delivers the result through IAfterBarCode and reports
	 * failures with sound, vibration and a toast; with isexec false it only fills the shared state
	 * for the getters. Returns true when the code was handled or already cached, and false only
	 * after an exception was caught.
	 */
	public static boolean analy_BarCode(Activity activity, String barcode, boolean isexec, String code1) {
		// Runs before the cache check because switching screens clears lastBarcode, so a code
		// cached on one screen is parsed again on another.
		setActivity(activity);

		isOLShowFlag = false;

		// Repeated scan of the cached text: the state from the last parse is reused and no
		// callback fires again.
		if (getLastBarcode() != null && barcode.equals(getLastBarcode()) && barCodeMap != null)
			return true;

		String barValue = "";
		String marker = "";
		try {
			// The tenant id from preferences selects the tenant-specific branches below.
			String tenantid = SharedPreferenceUtil.getStringData("tenantId");
			// 去除控制字符（GS）
			if (!"cltejbre".equals(tenantid) || !barcode.startsWith("[)>")) {
				barcode = barcode.replace(String.valueOf((char) 29), "").trim();
			}
			// 初始化变量值
			initVariableValue();

			// 判断序列号，可以在正常条码后面加SN，如 XXXX[@]SN
			if (barcode.length() > 5
					&& "[@]SN".equals(barcode.substring(barcode.length() - 5, barcode.length()))) {
				// A trailing '[@]SN' marks a serial number: the five-character suffix is dropped,
				// e.g. 'A123[@]SN' gives lsh and serialcode 'A123', and 'mam' is set to 'Y'.
				// lastBarcode is not set here, so the same scan is parsed again each time.
				String lsh = barcode.substring(0, barcode.length() - 5);
				barCodeMap = new HashMap<String, String>();
				barCodeMap.put("mam", "Y");
				barCodeMap.put("lsh", lsh);
				barCodeMap.put("serialcode", lsh);
				if (activity instanceof IAfterBarCode && isexec) {
					// Tenant 'dpiroo0u' receives the stripped value as the scanned code; other
					// tenants get the full text including the suffix.
					if ("dpiroo0u".equals(tenantid)) {
						((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, lsh);
					} else {
						((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, barcode);
					}
				}
				return true;
			} else if (barcode.length() > 5 && "http".equals(barcode.substring(0, 4)) && barcode.contains("/?")) {
				// http开头的明码条码
				String mingmaStr = barcode.substring(barcode.indexOf("?") + 1, barcode.length());
				try {
					mingmaStr = MingToAn.an2ming("JT", mingmaStr);
					mingmaStr = mingmaStr.replace("%", "");
					barCodeMap = new HashMap<String, String>();
					barCodeMap.put("mingma", mingmaStr);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (activity instanceof IAfterBarCode && isexec) {
					((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, mingmaStr);
				}
				return true;
			}

			// The last '[@]' splits a configured code: the text after it names the config, the
			// text before it is the value to split.
			int code_junge = barcode.lastIndexOf("[@]"); // 判断是否含有配置符号

			String pk_config = "";

			if (code_junge >= 0) {
				// 说明是二维码
				// 从条码获取出该码的配置编码
				String pkconfig = barcode.substring(code_junge + 3); // pkconfig
				barValue = barcode.substring(0, code_junge); // barValue
				// Keys of up to 15 characters are looked up as configcode and longer ones as
				// pk_config, e.g. 'A1@B2@[@]PL001' looks up configcode 'PL001' with value
				// 'A1@B2@'.
				int lenth_config = pkconfig.length();
				String sql = lenth_config <= 15
						? "select pk_config,marker,bartype from mapp_barconfig where configcode='" + escapeSql(pkconfig) + "'"
						: "select pk_config,marker,bartype from mapp_barconfig where pk_config='" + escapeSql(pkconfig) + "'";

				HashMap<String, String> dic_barType = DBCrud.selectOneRow(activity, sql);
				// No config row: iswmgz stays false so the validation below is skipped, and the
				// whole text, '[@]' part included, goes to analysisWlCode.
				if (dic_barType == null || dic_barType.size() == 0) {
					iswmgz = false;
					analysisWlCode(barcode, isexec);
				} else {
					iswmgz = true;
					pk_config = dic_barType.get("pk_config");
					marker = dic_barType.get("marker");
					bartype = dic_barType.get("bartype");

				}
			} else if (!"ngbitpie".equals(tenantid) && !"xso44mgz".equals(tenantid) && "dpiroo0u".equals(tenantid)
					&& barcode.startsWith("JT")) {
				// JT开头的无规则统一码
				bartype = BARTYPE_02;
				// For tenant 'dpiroo0u', codes starting with 'JT' take the type 02 path with an
				// empty marker, so the replace before analy_RackCode leaves the text unchanged.
				barValue = barcode;

			} else {
				// 是否是无规则条码枪码
				if ("ngbitpie".equals(tenantid) || "xso44mgz".equals(tenantid)) {
					// For tenants 'ngbitpie' and 'xso44mgz', only an 8-character code is treated
					// as type 02 with marker '@'; any other length goes to the material-rule
					// parser as type 01.
					if (barcode.length() == 8) {
						bartype = BARTYPE_02;
						marker = "@";
						pk_config = "0000";
						barValue = barcode;
					} else {
						bartype = BARTYPE_01;
						pk_config = "0000";
						barValue = barcode;
					}
				} else if (barcode.indexOf("[HW]") >= 0) {
					bartype = BARTYPE_02;
					marker = "@";
					pk_config = "0000";
					barValue = barcode;
				} else {
					// Plain code: type 01 with placeholder config '0000'; since it has no '[@]',
					// it is later parsed by analysisWlCode.
					bartype = BARTYPE_01;
					pk_config = "0000";
					barValue = barcode;
				}
			}
			// Only a matched config row is checked for a usable pk_config and bartype; the
			// built-in branches above always fill both.
			if (iswmgz) {
				if (pk_config == null || "".equals(pk_config)) {
					throw new Exception(
							"" + MappApplication.getContext().getResources().getString(R.string.msg_whqzqdtmlx_qjctmsfzqhtmpz));
				}
				if (bartype == null || "".equals(bartype)) {
					throw new Exception(
							""
									+ MappApplication.getContext().getResources().getString(R.string.msg_whqzqdtmlx_qjctmhtmpz));
				}
			}
			// Type 02: the rack lookup runs first. Its exception, thrown when no rack matches in
			// the current warehouse, starts a chain of fallbacks: material barcode, then
			// barcode-length rules with supplier-code mapping, then stock rows by vbarcode.
			if (AnalysisBarCode.BARTYPE_02.equals(
					bartype)) {
				if (barcode.indexOf("[HW]") >= 0) {
					barcode = barcode.replace("[HW]", "");
				}

				try {
					// The marker is removed from the whole text before the rack lookup, e.g.
					// marker '@' turns 'R@01' into 'R01'.
					analy_RackCode(activity, barcode.replace(marker, ""), isexec);

				} catch (Exception e) {
					// 不是货位码时，按物料条码查询物料
					String wlsql = "select code cinvcode,name cinvname,mapp_bd_material.* from mapp_bd_material where materialbarcode='"
							+ escapeSql(barValue) + "'";

					// Material rows whose materialbarcode equals the value; more than one row is
					// an error rather than a choice.
					List<HashMap<String, String>> maplist = DBCrud.select(activity, wlsql);
					if (maplist != null && maplist.size() > 0) {
						if (maplist.size() > 1) {
							throw new Exception(""
									+ MappApplication.getContext().getResources().getString(R.string.msg_ppdhwl));
						}
						// The cache key is set only once a single material is found.
						setLastBarcode(barcode);
						barCodeMap = maplist.get(0);

						islsh = false;

						// A config with code or key 'WLTXM' must exist; getQrConfigDetail loads
						// its items into whereFields and itemConfigMap, and its returned list is
						// not used here.
						String wltxm = DBCrud.selectOne(activity,
								"select pk_config from mapp_barconfig where (configcode='WLTXM' or pk_config = 'WLTXM')");
						if (wltxm == null || "".equals(wltxm)) {
							throw new Exception("" + MappApplication.getContext().getResources()
									.getString(R.string.msg_tstmqpztmgz_gzbhwltxm));
						}
						getQrConfigDetail(activity, wltxm);
						if (activity instanceof IAfterBarCode && isexec) {
							((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, barcode);
						}
					}
					// 本地无物料档案，到mapp_extbasecontrast中查询，再从mapp_bd_material中获取物料
					if (barCodeMap == null || barCodeMap.size() == 0) {
						// Second fallback, taken when no material was found. A mapp_tmrule row
						// whose ibarlength equals the value length gives zero-based start and
						// length positions for the material part, and optionally the batch part;
						// the two are concatenated.
						String nccode = null;
						List<HashMap<String, String>> tmruleList = DBCrud.select(activity, "select * from mapp_tmrule");
						List<HashMap<String, String>> contrastList = DBCrud.select(activity,
								"select * from mapp_extbasecontrast");
						for (Map<String, String> map1 : tmruleList) {
							for (String key : map1.keySet()) {
								// Worked example: a 12-character value with imaterialstart 2,
								// imateriallength 5 and no batch fields gives substring(2, 7). The
								// break only leaves the key loop, so a later rule with the same
								// length overwrites nccode. A missing or non-numeric length throws
								// NumberFormatException, which the outer catch reports.
								if (barValue.length() == Integer.parseInt(map1.get("ibarlength"))) {
									int imaterialstart = Integer.parseInt(map1.get("imaterialstart"));
									int imateriallength = Integer.parseInt(map1.get("imateriallength"));
									int ibatchstart = 0;
									int ibatchlength = 0;
									if (map1.get("ibatchstart") != null && !map1.get("ibatchstart").equals("")) {
										ibatchstart = Integer.parseInt(map1.get("ibatchstart"));
									}
									if (map1.get("ibatchlength") != null && !map1.get("ibatchlength").equals("")) {
										ibatchlength = Integer.parseInt(map1.get("ibatchlength"));
									}
									if (imateriallength > 0 && ibatchlength <= 0) {
										nccode = barValue.substring(imaterialstart, imaterialstart + imateriallength);
									} else if (imateriallength > 0 && ibatchlength > 0) {
										nccode = barValue.substring(imaterialstart, imaterialstart + imateriallength)
												+ barValue.substring(ibatchstart, ibatchstart + ibatchlength);
									}
									break;
								}
							}
						}
						// mapp_extbasecontrast maps supplier codes to internal codes: the last row
						// whose suppliercode equals nccode supplies code2, otherwise code2 stays
						// nccode.
						String code2 = nccode;
						for (Map<String, String> map2 : contrastList) {
							for (String key : map2.keySet()) {
								if (!ValueFormat.isNull(nccode) && nccode.equals(map2.get("suppliercode"))) {
									code2 = map2.get("nccode");
								}
							}
						}
						String wlsql1 = "select code cinvcode,mapp_bd_material.* from mapp_bd_material where code='"
								+ escapeSql(code2) + "'";
						HashMap<String, String> wlMap = DBCrud.selectOneRow(activity, wlsql1);
						if (wlMap != null && wlMap.size() > 0) {
							barCodeMap = wlMap;

							// A matched material uses config 'PL001'; the callback receives
							// nccode, the code before supplier mapping, as the scanned value.
							String pl001 = DBCrud.selectOne(activity,
									"select pk_config from mapp_barconfig where (configcode='PL001' or pk_config='PL001')");
							if (pl001 == null || "".equals(pl001)) {
								throw new Exception("" + MappApplication.getContext().getResources()
										.getString(R.string.msg_tstmqpztmgz_gzbh));
							}
							getQrConfigDetail(activity, pl001);
							if (activity instanceof IAfterBarCode && isexec) {
								((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, nccode);
							}
						}
					}
					// Last fallback: stock rows by vbarcode. When none exist locally, the local
					// table of data manager 112 is emptied and refilled from the server with a
					// condition string such as ='ABC'; then the query runs again.
					if (barCodeMap == null || barCodeMap.size() == 0) {
						String stockSql = "select * from mapp_stock where vbarcode='" + escapeSql(barValue) + "'";
						List<HashMap<String, String>> stockList = DBCrud.select(activity, stockSql);
						if (stockList == null || stockList.size() == 0) {
							DataManagerVO manag = DataMagDBCrud.getDataManager(activity, 112);
							// 删除本地下载表数据
							DBCrud.execSql(activity, "delete from " + manag.getIdatatable());
							JSONObject json = new JSONObject();
							json.put("vbarcode", "='" + barValue + "'");
							String err = DownLoadData.doDataDown(activity, manag, json, true);
							if (!ValueFormat.isNull(err)) {
								// A non-empty error text from the download aborts the parse with
								// that message.
								throw new Exception(err);
							}
						}
						String stockSql1 = "select * from mapp_stock where vbarcode='" + escapeSql(barValue) + "'";
						List<HashMap<String, String>> stockList1 = DBCrud.select(activity, stockSql1);
						// A stock row sets islsh and uses config 'TMXS' for the field list;
						// finding nothing at all ends in the cannot-recognise message.
						if (stockList1 != null && stockList1.size() > 0) {
							setLastBarcode(barcode);
							barCodeMap = stockList1.get(0);
							islsh = true;

							String tmxs = DBCrud.selectOne(activity,
									"select pk_config from mapp_barconfig where (configcode='TMXS' or pk_config='TMXS')");
							if (tmxs == null || "".equals(tmxs)) {
								throw new Exception("" + MappApplication.getContext().getResources()
										.getString(R.string.msg_tstmqpztmgz_gzbh));
							}
							getQrConfigDetail(activity, tmxs);
							if (activity instanceof IAfterBarCode && isexec) {
								((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, barcode);
							}
						} else {
							throw new Exception(""
									+ MappApplication.getContext().getResources().getString(R.string.msg_bnsbctm));
						}
					}

				}

			} else if (AnalysisBarCode.BARTYPE_01.equals(bartype)) {
				// 说明是一维码类型
				setLastBarcode(barcode);

				// Type 01 caches the text before parsing. A configured code is split into the
				// config's item list by analysisQrCode; anything else is matched against material
				// rules.
				if (code_junge >= 0) {
					analysisQrCode(barcode, barValue, marker, getQrConfigDetail(activity, pk_config), isexec);
				} else {
					analysisWlCode(barcode, isexec);
				}
			} else if (AnalysisBarCode.BARTYPE_03.equals(bartype)) {
			} else if (AnalysisBarCode.BARTYPE_04.equals(bartype)) {
			}
			// Types 03 and 04 reach this point with no parsing and still count as handled.
			return true;
		} catch (Exception e1) {
			// Failures surface only when isexec is true; otherwise the method quietly returns
			// false with whatever state was built so far.
			if (isexec) {
				String tenantid = SharedPreferenceUtil.getStringData("tenantId");
				// Tenant 'wj6c0iwr': a failed code containing '[@]' is looked up whole in stock
				// and downloaded when absent; any other code is treated as a drug box or item code
				// by analyASZYBoxBarcode.
				if ("wj6c0iwr".equals(tenantid)) {
					try {
						if (barcode.contains("[@]")) {
							String stockSql = "select * from mapp_stock where vbarcode='" + escapeSql(barcode) + "'";
							List<HashMap<String, String>> stockList = DBCrud.select(activity, stockSql);
							if (stockList == null || stockList.size() == 0) {
								DataManagerVO manag = DataMagDBCrud.getDataManager(activity, 112);
								// 删除本地下载表数据
								DBCrud.execSql(activity, "delete from " + manag.getIdatatable());
								JSONObject json = new JSONObject();
								json.put("vbarcode", "='" + barcode + "'");
								String err = DownLoadData.doDataDown(activity, manag, json, true);
								if (!ValueFormat.isNull(err)) {
									throw new Exception(err);
								}
							}
							String stockSql1 = "select * from mapp_stock where vbarcode='" + escapeSql(barcode) + "'";
							List<HashMap<String, String>> stockList1 = DBCrud.select(activity, stockSql1);
							if (stockList1 == null || stockList1.size() <= 0) {
								throw new Exception("不能识别此条码！");
							}
							setLastBarcode(barcode);
							barCodeMap = stockList1.get(0);
							islsh = true;
							// Stock matches are keyed on material and, when the row has a batch,
							// on batch as well.
							whereFields.add("cinvcode");
							if (!ValueFormat.isNull(barCodeMap.get("vbatchcode"))) {
								whereFields.add("vbatchcode");
							}
							if (activity instanceof IAfterBarCode && isexec) {
								((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, barcode);
							}
						} else {
							// 药监码箱码/盒码
							analyASZYBoxBarcode(barcode);
						}
					} catch (Exception e2) {
						((IAfterBarCode) activity).playWarningSoundAndVibrate();
						// These recovery branches cast the activity without checking, so with
						// isexec true the activity must implement IAfterBarCode.
						Toast.makeText(activity, e2.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} else if ("bo2qkx1y".equals(tenantid) || "g9exe6pl".equals(tenantid)) {
					try {
						// Tenants 'bo2qkx1y' and 'g9exe6pl' retry the code as a serial barcode
						// against stock.
						analyLlsSerialBarcode(barcode);
					} catch (Exception e2) {
						((IAfterBarCode) activity).playWarningSoundAndVibrate();
						Toast.makeText(activity, e2.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} else if ("egsuzu39".equals(tenantid) || "buly7upu".equals(tenantid)) {
					// Tenants 'egsuzu39' and 'buly7upu' accept an unrecognised code as a raw
					// serial code when it contains a tab, CR, LF, ';' or space; otherwise the
					// original error is shown.
					if (barcode.contains("\t") || barcode.contains("\r") || barcode.contains(";") ||
							barcode.contains("\n\r") || barcode.contains("\n") || barcode.contains(" ")) {
						barCodeMap = new HashMap<String, String>();
						barCodeMap.put("serialcode", barcode);
						if (activity instanceof IAfterBarCode && isexec) {
							((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, barcode);
						}
					} else {
						((IAfterBarCode) activity).playWarningSoundAndVibrate();
						Toast.makeText(activity, e1.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} else {
					// Default handling: an optional voice prompt when the yybbCheck preference is
					// on and the screen is an ICBaseActivity, then the warning and the error
					// message.
					if (SharedPreferenceUtil.getBooleanData("yybbCheck") &&
							activity instanceof ICBaseActivity) {
						((ICBaseActivity) activity).playerHelper.playLocalMp3(activity, R.raw.smsb);
					}
					((IAfterBarCode) activity).playWarningSoundAndVibrate();
					Toast.makeText(activity, e1.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
		// Reached only after a caught exception.
		return false;

	}

	/**
	 * 按药监码箱码（无数据时按盒码）查询并解析条码
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void analyASZYBoxBarcode(String barcode) throws Exception {
		// The screen intent's scanIsRKFlag decides the stock check below. 'Y' requires that no
		// stock rows come back, any other value requires at least one, and a null intent skips
		// both checks.
		Intent intent = AnalysisBarCode.activity.getIntent();
		HashMap<String, String> urlMap = DBCrud.selectOneRow(AnalysisBarCode.activity,
				"select vfieldcode,sysevaluate from mapp_scm_sysinit where vfieldcode = 'yjmurl'");
		// The service URL is the sysevaluate value of setting 'yjmurl' in mapp_scm_sysinit;
		// without it the scan fails with a configuration message.
		if (urlMap == null || urlMap.size() <= 0 || ValueFormat.isNull(urlMap.get("sysevaluate"))) {
			throw new Exception("请到发送规则全局参数配置药监码查询地址【yjmurl】！");
		}
		String url = urlMap.get("sysevaluate");
		JSONObject boxParam = new JSONObject();
		// The first query treats the code as a box code by sending it as parentCode; the response
		// must carry code 200.
		boxParam.put("parentCode", barcode);
		AnShiJsonWebService service = new AnShiJsonWebService(AnalysisBarCode.activity, false);
		JsonObject boxResult = JsonUtil.parseJsonStr(service.doService(url, boxParam.toString()));
		if (!"200".equals(ValueFormat.strToStr(boxResult.get("code")))) {
			throw new Exception("查询药监码箱码异常！");
		}
		// 箱码：取第一条明细，数量为明细条数
		JsonElement boxData = boxResult.get("data");
		if (boxData != null) {
			JsonArray boxArray = boxData.getAsJsonArray();
			if (boxArray != null && boxArray.size() > 0) {
				// From a box result only the first detail row's fields are copied, renamed by
				// transFieldXm, and nnum is the number of detail rows, e.g. three rows give a
				// quantity of 3.
				double count = 0.0;
				HashMap firstMap = null;
				for (int i = 0; i < boxArray.size(); i++) {
					if (firstMap == null) {
						JsonObject item = boxArray.get(i).getAsJsonObject();
						// Gson fills a raw HashMap, so values may be numbers or other non-String
						// objects; they are stored into barCodeMap through raw casts.
						firstMap = new Gson().fromJson(item, HashMap.class);
					}
					count += 1.0;
				}
				if (firstMap != null) {
					for (String key : (Set<String>) firstMap.keySet()) {
						((HashMap) barCodeMap).put(transFieldXm(key), firstMap.get(key));
					}
				}
				barCodeMap.put("nnum", ValueFormat.strToStr(count));
				// isxmquery 'Y' records that the result came from the box query.
				barCodeMap.put("isxmquery", "Y");
			}
		}
		// An empty box result leaves barCodeMap empty and triggers the item query with curCode;
		// there the last row wins and the quantity is 1.
		if (barCodeMap == null || barCodeMap.size() == 0) {
			// 箱码无数据时按盒码查询
			JSONObject curParam = new JSONObject();
			curParam.put("curCode", barcode);
			String curResultStr = service.doService(url, curParam.toString());
			QLLog.d(MappApplication.getInstance(), barcode + "盒码查询结果", curResultStr);
			JsonObject curResult = JsonUtil.parseJsonStr(curResultStr);
			if (!"200".equals(ValueFormat.strToStr(curResult.get("code")))) {
				throw new Exception("查询药监码盒码异常！");
			}
			JsonElement curData = curResult.get("data");
			if (curData != null) {
				JsonArray curArray = curData.getAsJsonArray();
				if (curArray != null && curArray.size() > 0) {
					HashMap lastMap = null;
					for (int i = 0; i < curArray.size(); i++) {
						JsonObject item = curArray.get(i).getAsJsonObject();
						lastMap = new Gson().fromJson(item, HashMap.class);
					}
					if (lastMap != null) {
						for (String key : (Set<String>) lastMap.keySet()) {
							((HashMap) barCodeMap).put(transFieldHm(key), lastMap.get(key));
						}
					}
					barCodeMap.put("nnum", "1");
					barCodeMap.put("isxmquery", "N");
				}
			}
		}
		// Neither query returned data.
		if (barCodeMap == null || barCodeMap.size() == 0) {
			throw new Exception("未查到药监码数据，"
					+ MappApplication.getContext().getResources().getString(R.string.msg_bnsbctm));
		}
		// The local table of data manager 112 is emptied and reloaded with bill type
		// 'ASZYDOWNBAR'. The request carries the code, the scan flag and, only for item-code
		// results, the parent box code.
		DataManagerVO manag = DataMagDBCrud.getDataManager(AnalysisBarCode.activity, 112);
		DBCrud.execSql(AnalysisBarCode.activity, "delete from " + manag.getIdatatable());
		manag.setDownloadbilltype("ASZYDOWNBAR");
		JSONObject json = new JSONObject();
		json.put("vbarcode", barcode);
		if (!"Y".equals(barCodeMap.get("isxmquery")) && !ValueFormat.isNull(barCodeMap.get("xmbarcode"))) {
			json.put("xmbarcode", barCodeMap.get("xmbarcode"));
		}
		json.put("isScanFlag", "Y");
		String err = DownLoadData.doDataDown(AnalysisBarCode.activity, manag, json, true);
		if (!ValueFormat.isNull(err)) {
			throw new Exception(err);
		}
		// Every row of mapp_stock is read and only the first is used.
		List<HashMap<String, String>> stockList = DBCrud.select(AnalysisBarCode.activity, "select * from mapp_stock ");
		if (stockList != null && stockList.size() > 0) {
			// With stock rows present, an inbound screen rejects the code; the row must name a
			// warehouse, and it must equal the current warehouse from Pfxx.
			if (intent != null && "Y".equals(intent.getStringExtra("scanIsRKFlag"))) {
				throw new Exception(MappApplication.getContext().getResources().getString(R.string.msg_ctmyrkbyxzrk));
			}
			HashMap<String, String> stockMap = stockList.get(0);
			if (ValueFormat.isNull(stockMap.get("pk_stordoc"))) {
				throw new Exception("查询药箱监码数据中仓库信息为空，不允许出库！");
			}
			if (!Pfxx.getPk_stordoc().equals(stockMap.get("pk_stordoc"))) {
				throw new Exception(MappApplication.getContext().getResources().getString(R.string.msg_msg_rkckbyz));
			}
			setLastBarcode(barcode);
			// Warehouse and rack of the stock row overwrite those from the service result.
			if (!ValueFormat.isNull(stockMap.get("pk_stordoc"))) {
				barCodeMap.put("pk_stordoc", stockMap.get("pk_stordoc"));
			}
			if (!ValueFormat.isNull(stockMap.get("pk_rack"))) {
				barCodeMap.put("pk_rack", stockMap.get("pk_rack"));
			}
			islsh = true;
			whereFields.add("cinvcode");
			if (!ValueFormat.isNull(barCodeMap.get("vbatchcode"))) {
				whereFields.add("vbatchcode");
			}
			// id is stored as null, replacing any id copied from the service row.
			barCodeMap.put("id", null);
			if (AnalysisBarCode.activity instanceof IAfterBarCode) {
				((IAfterBarCode) AnalysisBarCode.activity).afterMaterial(barCodeMap, whereFields, barcode);
			}
		} else {
			// No stock rows: allowed only when scanIsRKFlag is 'Y'. The result is still delivered
			// with lsh set and material, plus batch when present, as match fields.
			if (intent != null && !"Y".equals(intent.getStringExtra("scanIsRKFlag"))) {
				throw new Exception("查询药箱监码未获取到入库流水信息，不允许出库！");
			}
			setLastBarcode(barcode);
			islsh = true;
			whereFields.add("cinvcode");
			if (!ValueFormat.isNull(barCodeMap.get("vbatchcode"))) {
				whereFields.add("vbatchcode");
			}
			barCodeMap.put("id", null);
			if (AnalysisBarCode.activity instanceof IAfterBarCode) {
				((IAfterBarCode) AnalysisBarCode.activity).afterMaterial(barCodeMap, whereFields, barcode);
			}
		}
	}

	/**
	 * 箱码查询结果字段转换为条码字段
	 */
	public static String transFieldXm(String field) {
		// Box-query names are mapped to barCodeMap keys: any of the three code fields becomes lsh,
		// e.g. 'parentCode' gives 'lsh' and 'batchNo' gives 'vbatchcode'; unknown names pass
		// through unchanged.
		switch (field) {
			case "xmbarcode":
			case "vbarcode":
			case "parentCode":
				return "lsh";
			case "ys_code":
				return "cinvcode";
			case "batchNo":
				return "vbatchcode";
			case "madeDate":
				return "dproducedate";
			case "validateDate":
				return "dexpirationdate";
			default:
				return field;
		}
	}

	/**
	 * 盒码查询结果字段转换为条码字段
	 */
	public static String transFieldHm(String field) {
		// Unlike the box mapping, parentCode is kept as xmbarcode, the box the item belongs to,
		// which analyASZYBoxBarcode later sends with the download; curCode and vbarcode become
		// lsh.
		switch (field) {
			case "parentCode":
				return "xmbarcode";
			case "vbarcode":
			case "curCode":
				return "lsh";
			case "ys_code":
				return "cinvcode";
			case "batchNo":
				return "vbatchcode";
			case "madeDate":
				return "dproducedate";
			case "validateDate":
				return "dexpirationdate";
			default:
				return field;
		}
	}

	/**
	 * 按序列号条码查询库存流水
	 */
	public static void analyLlsSerialBarcode(String barcode) throws Exception {
		// Resolves a code against stock rows by vbarcode, downloading when none exist locally, and
		// delivers the first row as the result.
		String stockSql = "select * from mapp_stock where vbarcode='" + escapeSql(barcode) + "'";
		List<HashMap<String, String>> stockList = DBCrud.select(AnalysisBarCode.activity, stockSql);
		if (stockList == null || stockList.size() == 0) {
			DataManagerVO manag = DataMagDBCrud.getDataManager(AnalysisBarCode.activity, 112);
			// The bill type is set on the data manager before the table is emptied and the
			// download runs; isMSRKFlag is added only for HomeMadeLLSMSCgrkActivity.
			manag.setDownloadbilltype("LLSDOWNSERIALBAR");
			DBCrud.execSql(AnalysisBarCode.activity, "delete from " + manag.getIdatatable());
			JSONObject json = new JSONObject();
			json.put("vbarcode", barcode);
			json.put("isScanFlag", "Y");
			if (AnalysisBarCode.activity instanceof HomeMadeLLSMSCgrkActivity) {
				json.put("isMSRKFlag", "Y");
			}
			String err = DownLoadData.doDataDown(AnalysisBarCode.activity, manag, json, true);
			if (!ValueFormat.isNull(err)) {
				throw new Exception(err);
			}
		}
		String stockSql1 = "select * from mapp_stock where vbarcode='" + escapeSql(barcode) + "'";
		List<HashMap<String, String>> stockList1 = DBCrud.select(AnalysisBarCode.activity, stockSql1);
		if (stockList1 == null || stockList1.size() <= 0) {
			throw new Exception(MappApplication.getContext().getResources().getString(R.string.msg_bnsbctm));
		}
		setLastBarcode(barcode);
		barCodeMap = stockList1.get(0);
		// Unlike the other stock paths, islsh stays false and serialcode is set to empty.
		islsh = false;
		whereFields.add("cinvcode");
		if (!ValueFormat.isNull(barCodeMap.get("vbatchcode"))) {
			whereFields.add("vbatchcode");
		}
		barCodeMap.put("serialcode", "");
		// vbdefine1, 2 and 3 are resolved against custom document lists QR008, QR013 and QR014 by
		// name or id. A hit stores the id in the field and the name in the matching name key; a
		// miss leaves the raw value.
		if (!ValueFormat.isNull(barCodeMap.get("vbdefine1"))) {
			HashMap<String, String> docMap = DBCrud.selectOneRow(AnalysisBarCode.activity,
					"select id,name from mapp_bd_customdoc where custdocdefcode = 'QR008' and  (name = '"
							+ escapeSql(barCodeMap.get("vbdefine1")) + "' or id = '" + escapeSql(barCodeMap.get("vbdefine1")) + "' )");
			if (docMap != null && docMap.size() > 0) {
				barCodeMap.put("vbdefine1", docMap.get("id"));
				barCodeMap.put("vbdefine1name", docMap.get("name"));
			}
		}
		if (!ValueFormat.isNull(barCodeMap.get("vbdefine2"))) {
			HashMap<String, String> docMap = DBCrud.selectOneRow(AnalysisBarCode.activity,
					"select id,name from mapp_bd_customdoc where custdocdefcode = 'QR013' and  (name = '"
							+ escapeSql(barCodeMap.get("vbdefine2")) + "' or id = '" + escapeSql(barCodeMap.get("vbdefine2")) + "' )");
			if (docMap != null && docMap.size() > 0) {
				barCodeMap.put("vbdefine2", docMap.get("id"));
				barCodeMap.put("vbdefine2name", docMap.get("name"));
			}
		}
		if (!ValueFormat.isNull(barCodeMap.get("vbdefine3"))) {
			HashMap<String, String> docMap = DBCrud.selectOneRow(AnalysisBarCode.activity,
					"select id,name from mapp_bd_customdoc where custdocdefcode = 'QR014' and  (name = '"
							+ escapeSql(barCodeMap.get("vbdefine3")) + "' or id = '" + escapeSql(barCodeMap.get("vbdefine3")) + "' )");
			if (docMap != null && docMap.size() > 0) {
				barCodeMap.put("vbdefine3", docMap.get("id"));
				barCodeMap.put("vbdefine3name", docMap.get("name"));
			}
		}
		// There is no isexec check here; the method is reached only from analy_BarCode's failure
		// branch when isexec is true.
		if (AnalysisBarCode.activity instanceof IAfterBarCode) {
			((IAfterBarCode) AnalysisBarCode.activity).afterMaterial(barCodeMap, whereFields, barcode);
		}
	}

	/**
	 * Same classification as analy_BarCode, but for callers that handle errors themselves:
	 * failures are rethrown as an Exception with the same message. Tenants 'egsuzu39' and
	 * 'buly7upu' instead accept a code with a tab, CR, LF, ';' or space as a raw serial code. It
	 * has no 'JT' branch and leaves isOLShowFlag unchanged.
	 */
	public static boolean analy_BarCodeException(Activity activity, String barcode, boolean isexec, String code1)
			throws Exception {
		// A screen switch clears the cache before the repeat-scan check, as in analy_BarCode.
		setActivity(activity);
		if (getLastBarcode() != null && barcode.equals(getLastBarcode()) && barCodeMap != null)
			return true;

		String barValue = "";
		String marker = "";
		try {
			String tenantid = SharedPreferenceUtil.getStringData("tenantId");
			// 去除控制字符（GS）
			if (!"cltejbre".equals(tenantid) || !barcode.startsWith("[)>")) {
				// Same group-separator removal and 'cltejbre' exception as in analy_BarCode.
				barcode = barcode.replace(String.valueOf((char) 29), "").trim();
			}
			// 初始化变量值
			initVariableValue();

			// 判断序列号，可以在正常条码后面加SN，如 XXXX[@]SN
			if (barcode.length() > 5
					&& "[@]SN".equals(barcode.substring(barcode.length() - 5, barcode.length()))) {
				// Serial suffix: five characters are dropped and the value is stored as both lsh
				// and serialcode; every tenant gets the full text as the scanned code here.
				String lsh = barcode.substring(0, barcode.length() - 5);
				barCodeMap = new HashMap<String, String>();
				barCodeMap.put("mam", "Y");
				barCodeMap.put("lsh", lsh);
				barCodeMap.put("serialcode", lsh);
				if (activity instanceof IAfterBarCode && isexec) {
					((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, barcode);
				}
				return true;
			} else if (barcode.length() > 5 && "http".equals(barcode.substring(0, 4)) && barcode.contains("/?")) {
				// http开头的明码条码
				String mingmaStr = barcode.substring(barcode.indexOf("?") + 1, barcode.length());
				// A conversion failure is only printed; the callback then gets the raw query text
				// and an empty map.
				try {
					mingmaStr = MingToAn.an2ming("JT", mingmaStr);
					mingmaStr = mingmaStr.replace("%", "");
					barCodeMap = new HashMap<String, String>();
					barCodeMap.put("mingma", mingmaStr);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (activity instanceof IAfterBarCode && isexec) {
					((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, mingmaStr);
				}
				return true;
			}

			int code_junge = barcode.lastIndexOf("[@]"); // 判断是否含有配置符号

			String pk_config = "";

			if (code_junge >= 0) {
				// 说明是二维码
				// 从条码获取出该码的配置编码
				String pkconfig = barcode.substring(code_junge + 3); // pkconfig
				barValue = barcode.substring(0, code_junge); // barValue
				int lenth_config = pkconfig.length();
				// Up to 15 characters are a configcode, longer keys a pk_config.
				String sql = lenth_config <= 15
						? "select pk_config,marker,bartype from mapp_barconfig where configcode='" + escapeSql(pkconfig) + "'"
						: "select pk_config,marker,bartype from mapp_barconfig where pk_config='" + escapeSql(pkconfig) + "'";

				HashMap<String, String> dic_barType = DBCrud.selectOneRow(activity, sql);
				if (dic_barType == null || dic_barType.size() == 0) {
					iswmgz = false;
					analysisWlCode(barcode, isexec);
				} else {
					iswmgz = true;
					pk_config = dic_barType.get("pk_config");
					marker = dic_barType.get("marker");
					bartype = dic_barType.get("bartype");
				}
			} else {
				// 是否是无规则条码枪码
				if ("ngbitpie".equals(tenantid) || "xso44mgz".equals(tenantid)) {
					// Same fixed-length rule for tenants 'ngbitpie' and 'xso44mgz': 8 characters
					// means type 02.
					if (barcode.length() == 8) {
						bartype = BARTYPE_02;
						marker = "@";
						pk_config = "0000";
						barValue = barcode;
					} else {
						bartype = BARTYPE_01;
						pk_config = "0000";
						barValue = barcode;
					}
				} else if (barcode.indexOf("[HW]") >= 0) {
					bartype = BARTYPE_02;
					marker = "@";
					pk_config = "0000";
					barValue = barcode;
				} else {
					bartype = BARTYPE_01;
					pk_config = "0000";
					barValue = barcode;
				}
			}
			// Config fields are validated only when a mapp_barconfig row matched.
			if (iswmgz) {
				if (pk_config == null || "".equals(pk_config)) {
					throw new Exception(
							"" + MappApplication.getContext().getResources().getString(R.string.msg_whqzqdtmlx_qjctmsfzqhtmpz));
				}
				if (bartype == null || "".equals(bartype)) {
					throw new Exception(
							""
									+ MappApplication.getContext().getResources().getString(R.string.msg_whqzqdtmlx_qjctmhtmpz));
				}
			}

			if (AnalysisBarCode.BARTYPE_02.equals(bartype)) {
				if (barcode.indexOf("[HW]") >= 0) {
					barcode = barcode.replace("[HW]", "");
				}

				try {
					// Rack lookup first; its exception selects the material, rule and stock
					// fallbacks, which match those in analy_BarCode.
					analy_RackCode(activity, barcode.replace(marker, ""), isexec);

				} catch (Exception e) {
					// 不是货位码时，按物料条码查询物料
					String wlsql = "select code cinvcode,name cinvname,mapp_bd_material.* from mapp_bd_material where materialbarcode='"
							+ escapeSql(barValue) + "'";

					List<HashMap<String, String>> maplist = DBCrud.select(activity, wlsql);
					if (maplist != null && maplist.size() > 0) {
						if (maplist.size() > 1) {
							throw new Exception(""
									+ MappApplication.getContext().getResources().getString(R.string.msg_ppdhwl));
						}
						setLastBarcode(barcode);
						barCodeMap = maplist.get(0);

						islsh = false;

						String wltxm = DBCrud.selectOne(activity,
								"select pk_config from mapp_barconfig where (configcode='WLTXM' or pk_config = 'WLTXM')");
						if (wltxm == null || "".equals(wltxm)) {
							throw new Exception("" + MappApplication.getContext().getResources()
									.getString(R.string.msg_tstmqpztmgz_gzbhwltxm));
						}
						getQrConfigDetail(activity, wltxm);
						if (activity instanceof IAfterBarCode && isexec) {
							((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, barcode);
						}
					}
					// 本地无物料档案，到mapp_extbasecontrast中查询，再从mapp_bd_material中获取物料
					if (barCodeMap == null || barCodeMap.size() == 0) {
						String nccode = null;
						List<HashMap<String, String>> tmruleList = DBCrud.select(activity, "select * from mapp_tmrule");
						List<HashMap<String, String>> contrastList = DBCrud.select(activity,
								"select * from mapp_extbasecontrast");
						for (Map<String, String> map1 : tmruleList) {
							for (String key : map1.keySet()) {
								// Same length-based rule extraction with zero-based positions as
								// in analy_BarCode.
								if (barValue.length() == Integer.parseInt(map1.get("ibarlength"))) {
									int imaterialstart = Integer.parseInt(map1.get("imaterialstart"));
									int imateriallength = Integer.parseInt(map1.get("imateriallength"));
									int ibatchstart = 0;
									int ibatchlength = 0;
									if (map1.get("ibatchstart") != null && !map1.get("ibatchstart").equals("")) {
										ibatchstart = Integer.parseInt(map1.get("ibatchstart"));
									}
									if (map1.get("ibatchlength") != null && !map1.get("ibatchlength").equals("")) {
										ibatchlength = Integer.parseInt(map1.get("ibatchlength"));
									}
									if (imateriallength > 0 && ibatchlength <= 0) {
										nccode = barValue.substring(imaterialstart, imaterialstart + imateriallength);
									} else if (imateriallength > 0 && ibatchlength > 0) {
										nccode = barValue.substring(imaterialstart, imaterialstart + imateriallength)
												+ barValue.substring(ibatchstart, ibatchstart + ibatchlength);
									}
									break;
								}
							}
						}
						String code2 = nccode;
						for (Map<String, String> map2 : contrastList) {
							for (String key : map2.keySet()) {
								if (!ValueFormat.isNull(nccode) && nccode.equals(map2.get("suppliercode"))) {
									code2 = map2.get("nccode");
								}
							}
						}
						String wlsql1 = "select code cinvcode,mapp_bd_material.* from mapp_bd_material where code='"
								+ escapeSql(code2) + "'";
						HashMap<String, String> wlMap = DBCrud.selectOneRow(activity, wlsql1);
						if (wlMap != null && wlMap.size() > 0) {
							barCodeMap = wlMap;

							String pl001 = DBCrud.selectOne(activity,
									"select pk_config from mapp_barconfig where (configcode='PL001' or pk_config='PL001')");
							if (pl001 == null || "".equals(pl001)) {
								throw new Exception("" + MappApplication.getContext().getResources()
										.getString(R.string.msg_tstmqpztmgz_gzbh));
							}
							getQrConfigDetail(activity, pl001);
							if (activity instanceof IAfterBarCode && isexec) {
								((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, nccode);
							}
						}
					}
					if (barCodeMap == null || barCodeMap.size() == 0) {
						// Stock fallback, with a download when the barcode is absent locally.
						String stockSql = "select * from mapp_stock where vbarcode='" + escapeSql(barValue) + "'";
						List<HashMap<String, String>> stockList = DBCrud.select(activity, stockSql);
						if (stockList == null || stockList.size() == 0) {
							DataManagerVO manag = DataMagDBCrud.getDataManager(activity, 112);
							// 删除本地下载表数据
							DBCrud.execSql(activity, "delete from " + manag.getIdatatable());
							JSONObject json = new JSONObject();
							json.put("vbarcode", "='" + barValue + "'");
							String err = DownLoadData.doDataDown(activity, manag, json, true);
							if (!ValueFormat.isNull(err)) {
								throw new Exception(err);
							}
						}
						String stockSql1 = "select * from mapp_stock where vbarcode='" + escapeSql(barValue) + "'";
						List<HashMap<String, String>> stockList1 = DBCrud.select(activity, stockSql1);
						if (stockList1 != null && stockList1.size() > 0) {
							setLastBarcode(barcode);
							barCodeMap = stockList1.get(0);
							islsh = true;

							String tmxs = DBCrud.selectOne(activity,
									"select pk_config from mapp_barconfig where (configcode='TMXS' or pk_config='TMXS')");
							if (tmxs == null || "".equals(tmxs)) {
								throw new Exception("" + MappApplication.getContext().getResources()
										.getString(R.string.msg_tstmqpztmgz_gzbh));
							}
							getQrConfigDetail(activity, tmxs);
							if (activity instanceof IAfterBarCode && isexec) {
								((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, barcode);
							}
						} else {
							throw new Exception(""
									+ MappApplication.getContext().getResources().getString(R.string.msg_bnsbctm));
						}
					}

				}

			} else if (AnalysisBarCode.BARTYPE_01.equals(bartype)) {
				// 说明是一维码类型
				setLastBarcode(barcode);

				// Type 01: configured codes are split by config items, others parsed by material
				// rules.
				if (code_junge >= 0) {
					analysisQrCode(barcode, barValue, marker, getQrConfigDetail(activity, pk_config), isexec);
				} else {
					analysisWlCode(barcode, isexec);
				}
			} else if (AnalysisBarCode.BARTYPE_03.equals(bartype)) {
			} else if (AnalysisBarCode.BARTYPE_04.equals(bartype)) {
			}
			// Also reached for types 03 and 04, which are not parsed.
			return true;
		} catch (Exception e1) {
			// With isexec false the exception is swallowed and false is returned.
			if (isexec) {
				String tenantid = SharedPreferenceUtil.getStringData("tenantId");
				// All other tenants rethrow, keeping only the message text.
				if (!"egsuzu39".equals(tenantid) && !"buly7upu".equals(tenantid)) {
					throw new Exception(e1.getMessage());
				}
				// With no tab, CR, LF, ';' or space in the code, the error is rethrown even for
				// these two tenants.
				if (!barcode.contains("\t") && !barcode.contains("\r") && !barcode.contains(";")
						&& !barcode.contains("\n\r") && !barcode.contains("\n") && !barcode.contains(" ")) {
					throw new Exception(e1.getMessage());
				}
				barCodeMap = new HashMap<String, String>();
				barCodeMap.put("serialcode", barcode);
				if (activity instanceof IAfterBarCode && isexec) {
					((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, barcode);
				}
			}

		}
		// Returned after a swallowed failure or after the raw serial code was accepted.
		return false;

	}

	/**
	 * Parses a code by material-code rules. Candidate rules come from mapp_ext_tmrule_h by
	 * separator and item count, or by total length when no separator fits. They are narrowed by a
	 * remembered choice and by the first feature position, then one rule goes to analy_extRule or
	 * the user picks one. Any mismatch throws with the unrecognised code in the message.
	 */
	public static void analysisWlCode(String barcode, boolean isexec) throws Exception {

		// Tenant 'cltejbre' codes starting with '[)>' are split on the record separator (0x1e),
		// then the second record on the group separator (29). Group 3 starting with 'P' gives
		// erpcode and group 5 starting with 'Q' gives nnum, each without its prefix. E.g. groups
		// '06','A','B','P12345','C','Q10' give erpcode '12345' and nnum '10'.
		if ("cltejbre".equals(SharedPreferenceUtil.getStringData("tenantId")) && barcode.startsWith("[)>")) {
			String group = String.valueOf((char) 29);
			String[] split3 = barcode.split(String.valueOf((char) 0x1e));
			if (split3 != null && split3.length > 2) {
				String[] split_group = split3[1].split(group);
				if (split_group != null && split_group.length > 5) {
					if (split_group != null && split_group[3].startsWith("P")) {
						String scancode = split_group[3];// itemcode
						if (!ValueFormat.isNull(scancode)) {
							barCodeMap.put("erpcode", scancode.substring(1));
						}
					}
					if (split_group != null && split_group[5].startsWith("Q")) {
						String nnum = split_group[5];
						if (!ValueFormat.isNull(nnum)) {
							barCodeMap.put("nnum", nnum.substring(1));
						}
					}
					// The method returns early only when a callback was made; otherwise these
					// fields stay in barCodeMap and rule matching continues.
					if (activity instanceof IAfterBarCode && isexec) {
						if (barCodeMap != null && barCodeMap.size() > 0) {
							((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, barcode);
							return;
						}
					}
				}
			}
		}
		// Rules are checked in pk_tmrule order; separator names stored as words are first turned
		// into the matching whitespace characters.
		List<HashMap<String, String>> wlRules = DBCrud.select(activity,
				"select separate,total_item,pk_tmrule from mapp_ext_tmrule_h order by pk_tmrule");
		String pk_tmrules = "";
		for (int i = 0; i < wlRules.size(); i++) {
			HashMap<String, String> wlRuleMap = wlRules.get(i);
			String separate1 = wlRuleMap.get("separate");
			if ("空格".equals(separate1)) {
				separate1 = " ";
			} else if ("回车".equals(separate1)) {
				separate1 = "\r";
			} else if ("换行".equals(separate1)) {
				separate1 = "\n";
			} else if ("回车换行".equals(separate1)) {
				separate1 = "\r\n";
			} else if ("空格回车换行".equals(separate1)) {
				separate1 = " \r\n";
			}
			// A rule qualifies when the code contains its separator and splits into exactly
			// total_item parts, e.g. 'A|B|C' for a '|' rule with total_item 3. '$' and '|' are
			// split with escaped patterns because String.split takes a regular expression.
			if (!ValueFormat.isNull(separate1) && barcode.contains(separate1)) {
				int total_item = Integer.parseInt(wlRuleMap.get("total_item"));
				String[] splitMethod = barcode.split(separate1);
				if ("$".equals(separate1)) {
					splitMethod = barcode.split("\\$");

				}
				if ("|".equals(separate1)) {
					splitMethod = barcode.split("\\|");

				}
				if (total_item == splitMethod.length) {
					// Matching keys are collected as a quoted, comma-terminated list for an IN
					// clause, e.g. 'k1','k2', with a trailing comma.
					pk_tmrules += "'" + wlRuleMap.get("pk_tmrule") + "',";
				}
			}
		}
		// 是否有设置最近使用的物料码规则
		String localpk = SharedPreferenceUtil.getStringData("pk_tmrule");
		// A rule remembered in preferences (pk_tmrule) narrows the matches to itself when it is
		// among them; otherwise the remembered rule and separator are cleared.
		if (!ValueFormat.isNull(pk_tmrules) && !ValueFormat.isNull(localpk)) {
			// 匹配出来的物料码规则中是否包含它
			boolean flag = false;
			for (int j = 0; j < pk_tmrules.split(",").length; j++) {
				if (pk_tmrules.split(",")[j].replace("'", "").equals(localpk)) {
					flag = true;
					pk_tmrules = "'" + localpk + "',";
					break;
				}
			}
			if (!flag) {
				SharedPreferenceUtil.SaveData("pk_tmrule", "");
				SharedPreferenceUtil.SaveData("separate", "");
			}
		}
		String wlmSql = "";
		// 未按分隔符匹配到规则时，按条码长度查询无分隔符的规则
		if (ValueFormat.isNull(pk_tmrules)) {
			wlmSql = "select pk_tmrule,tmrule_name,tmrule_length,separate,total_item,tzpos1,tz1,tzpos2,tz2,tzpos3,tz3 from mapp_ext_tmrule_h where "
					+ " tmrule_length = " + barcode.length() + " and separate = '' order by pk_tmrule";
		} else {
			// Drops the trailing comma before building the IN clause.
			pk_tmrules = pk_tmrules.substring(0, pk_tmrules.length() - 1);
			wlmSql = "select pk_tmrule,tmrule_name,tmrule_length,separate,total_item,tzpos1,tz1,tzpos2,tz2,tzpos3,tz3 from mapp_ext_tmrule_h where "
					+ " pk_tmrule in (" + pk_tmrules + ")";
		}

		List<HashMap<String, String>> wlRule = DBCrud.select(activity, wlmSql);
		if (wlRule == null || wlRule.size() <= 0) {
			throw new Exception(
					MappApplication.getContext().getResources().getString(R.string.msg_tmwfsb) + "\n 条码值为：" + barcode);
		}
		// In the length-based case a remembered rule keeps only itself; removing with i-- keeps
		// the index on the next row. If it is not among the candidates, the memory is cleared and
		// the scan fails.
		if (ValueFormat.isNull(pk_tmrules) && !ValueFormat.isNull(localpk)) {
			for (int i = 0; i < wlRule.size(); i++) {
				if (!localpk.equals(wlRule.get(i).get("pk_tmrule"))) {
					wlRule.remove(i);
					i--;
				}
			}
			if (wlRule.size() < 1) {
				SharedPreferenceUtil.SaveData("pk_tmrule", "");
				SharedPreferenceUtil.SaveData("separate", "");
				throw new Exception(MappApplication.getContext().getResources().getString(R.string.msg_wlm_tstmqpztmgz));
			}
		}
		// Several candidates are filtered by feature 1. tzpos1 'from-to' is 1-based and inclusive,
		// e.g. '3-5' compares substring(2, 5) with tz1. Rules without a feature are kept aside,
		// and rules whose feature differs are dropped.
		if (wlRule.size() > 1) {
			// 规则多于一条时，按第一个特征值过滤
			List<HashMap<String, String>> hasTzList = new ArrayList<HashMap<String, String>>();
			List<HashMap<String, String>> hasNotTzList = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < wlRule.size(); i++) {
				HashMap<String, String> wlRuleMap = wlRule.get(i);
				String tzpos = wlRuleMap.get("tzpos1");
				String tzcode = wlRuleMap.get("tz1");
				if (ValueFormat.isNull(tzpos) || ValueFormat.isNull(tzcode)) {
					hasNotTzList.add(wlRuleMap);
				} else {
					String from = tzpos.substring(0, tzpos.indexOf("-"));
					String to = tzpos.substring(tzpos.indexOf("-") + 1, tzpos.length());
					int start = Integer.parseInt(from) - 1;
					String code = barcode.substring(start, Integer.parseInt(to));
					if (tzcode.equals(code)) {
						hasTzList.add(wlRuleMap);
					}
				}
			}
			// Rules with a matching feature win over rules without one; a single winner is applied
			// directly, several go to the picker.
			if (hasTzList.size() > 0) {// 如果有满足条件的
				if (hasTzList.size() == 1) {
					String separate = hasTzList.get(0).get("separate");
					String pk_tmrule = hasTzList.get(0).get("pk_tmrule");
					String tmrule_name = hasTzList.get(0).get("tmrule_name");
					// 清空本地最后物料码规则缓存
					SharedPreferenceUtil.SaveData("pk_tmrule", "");
					SharedPreferenceUtil.SaveData("separate", "");
					try {
						analy_extRule(barcode, separate, pk_tmrule, isexec);
					} catch (Exception e1) {
						// Errors from analy_extRule are rethrown with the rule name added to the
						// message.
						throw new Exception(MappApplication.getContext().getResources().getString(R.string.msg_gjwlmjxgzjxtmsb)
								+ "规则名称：" + tmrule_name + "，" + e1.getMessage());
					}
				} else {
					// 多条规则时弹框选择
					showWlmRule(hasTzList, barcode, isexec);
				}
			} else if (hasNotTzList.size() > 0) {
				if (hasNotTzList.size() == 1) {
					String separate = hasNotTzList.get(0).get("separate");
					String pk_tmrule = hasNotTzList.get(0).get("pk_tmrule");
					String tmrule_name = hasNotTzList.get(0).get("tmrule_name");
					// 清空本地最后物料码规则缓存
					SharedPreferenceUtil.SaveData("pk_tmrule", "");
					SharedPreferenceUtil.SaveData("separate", "");
					try {
						analy_extRule(barcode, separate, pk_tmrule, isexec);
					} catch (Exception e1) {
						throw new Exception(MappApplication.getContext().getResources().getString(R.string.msg_gjwlmjxgzjxtmsb)
								+ "规则名称：" + tmrule_name + "，" + e1.getMessage());
					}
				} else {
					// 多条规则时弹框选择
					showWlmRule(hasNotTzList, barcode, isexec);
				}
			} else {
				// Every candidate had a feature and none matched.
				throw new Exception(
						MappApplication.getContext().getResources().getString(R.string.msg_tmwfsb) + "\n 条码值为：" + barcode);
			}
		} else {
			// 说明规则只有一条
			HashMap<String, String> wlRuleMap = wlRule.get(0);
			String tzpos = wlRuleMap.get("tzpos1");
			String tzcode = wlRuleMap.get("tz1");
			String tmrule_name = wlRuleMap.get("tmrule_name");
			if (ValueFormat.isNull(tzpos) || ValueFormat.isNull(tzcode)) {
				// 清空本地最后物料码规则缓存
				String separate = wlRuleMap.get("separate");
				String pk_tmrule = wlRuleMap.get("pk_tmrule");
				SharedPreferenceUtil.SaveData("pk_tmrule", "");
				SharedPreferenceUtil.SaveData("separate", "");
				try {
					analy_extRule(barcode, separate, pk_tmrule, isexec);
				} catch (Exception e1) {
					throw new Exception(MappApplication.getContext().getResources().getString(R.string.msg_gjwlmjxgzjxtmsb)
							+ tmrule_name + "，" + e1.getMessage());
				}
			} else {
				String from = tzpos.substring(0, tzpos.indexOf("-"));
				String to = tzpos.substring(tzpos.indexOf("-") + 1, tzpos.length());
				String code = barcode.substring(Integer.parseInt(from) - 1, Integer.parseInt(to));
				if (tzcode.equals(code)) {
					String separate = wlRuleMap.get("separate");
					String pk_tmrule = wlRuleMap.get("pk_tmrule");
					// 清空本地最后物料码规则缓存
					SharedPreferenceUtil.SaveData("pk_tmrule", "");
					SharedPreferenceUtil.SaveData("separate", "");
					try {
						analy_extRule(barcode, separate, pk_tmrule, isexec);
					} catch (Exception e1) {
						throw new Exception(MappApplication.getContext().getResources().getString(R.string.msg_gjwlmjxgzjxtmsb)
								+ "规则名称：" + tmrule_name + "，" + e1.getMessage());
					}
				} else {
					throw new Exception(
							MappApplication.getContext().getResources().getString(R.string.msg_tmwfsb) + "\n 条码值为：" + barcode);
				}
			}
		}

		return;

	}

	/**
	 * 弹框选择物料码规则，有最近选择的规则时直接使用
	 */
	public static void showWlmRule(List<HashMap<String, String>> wlRules, final String barCode, final boolean isexec) {
		// With no remembered rule, a non-cancelable list dialog offers each candidate as its rule
		// name plus its item names in term order, e.g. 'R1：code,batch;'. The choice is saved to
		// preferences before analy_extRule runs. A parse with isexec false therefore lets the next
		// parse reuse the choice without asking, while an executing analy_extRule clears it.
		if (ValueFormat.isNull(SharedPreferenceUtil.getStringData("pk_tmrule"))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(MappApplication.getContext().getResources().getString(R.string.txt_xzyttmjxgz));
			builder.create();
			String listValue[] = new String[wlRules.size()];
			final String listPk[] = new String[wlRules.size()];
			final String listSep[] = new String[wlRules.size()];
			for (int i = 0; i < wlRules.size(); i++) {
				listPk[i] = "" + wlRules.get(i).get("pk_tmrule");
				listSep[i] = "" + wlRules.get(i).get("separate");
				String materialSql = "select term,tm_name,rulestart,term_length,pda_field,material_matching,memo from mapp_ext_tmrule_b where pk_tmrule = '"
						+ wlRules.get(i).get("pk_tmrule") + "' order by term";
				List<HashMap<String, String>> listInfo = DBCrud.select(activity, materialSql);
				String tmName = "";
				for (int j = 0; j < listInfo.size(); j++) {
					HashMap<String, String> infoMap = listInfo.get(j);
					if (j == listInfo.size() - 1) {
						tmName = tmName + infoMap.get("tm_name");
					} else {
						tmName = tmName + infoMap.get("tm_name") + ",";
					}
				}
				listValue[i] = wlRules.get(i).get("tmrule_name") + "：" + tmName + ";";
			}

			// The click handler throws to break out of the nested Looper.loop below, which blocks
			// this call until a choice is made; the throw is caught right after the loop and the
			// dialog is dismissed.
			builder.setAdapter(new SelMaterialAdapter(getActivity().getBaseContext(), listValue, null),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferenceUtil.SaveData("pk_tmrule", listPk[which]);
							SharedPreferenceUtil.SaveData("separate", listSep[which]);
							String separate = listSep[which];
							String pk_tmrule = listPk[which];
							analy_extRule(barCode, separate, pk_tmrule, isexec);
							// 抛出异常以退出下面的消息循环
							throw new RuntimeException();
						}
					});
			builder.setCancelable(false);
			Dialog loadingDialog = builder.show();
			try {
				Looper.loop();
			} catch (RuntimeException ex) {
			}
			loadingDialog.dismiss();
		} else {
			// 有最后一次选择的条码规则时直接执行
			String pk_tmrule = SharedPreferenceUtil.getStringData("pk_tmrule");
			// A remembered rule is read, cleared, then applied with no dialog.
			String separate = SharedPreferenceUtil.getStringData("separate");
			// 清空本地最后物料码规则缓存
			SharedPreferenceUtil.SaveData("pk_tmrule", "");
			SharedPreferenceUtil.SaveData("separate", "");
			analy_extRule(barCode, separate, pk_tmrule, isexec);
		}
	}

	/**
	 * Applies one material-code rule: each item row of mapp_ext_tmrule_b is parsed in term order
	 * into barCodeMap by analyWlmRule. With isexec false only flags are set afterwards; with
	 * isexec true the result is completed and delivered through afterMaterial.
	 */
	public static void analy_extRule(String barcode, String separate, String pk_tmrule, boolean isexec) {
		// Separator words stored in the rule become the actual characters, matching the conversion
		// in analysisWlCode.
		if ("空格".equals(separate)) {
			separate = " ";
		} else if ("回车".equals(separate)) {
			separate = "\r";
		} else if ("换行".equals(separate)) {
			separate = "\n";
		} else if ("回车换行".equals(separate)) {
			separate = "\r\n";
		} else if ("空格回车换行".equals(separate)) {
			separate = " \r\n";
		}
		// Proceeds when the code contains the separator or the rule has none. Otherwise a toast
		// says no rule matched and nothing is parsed, though the delivery step below still runs.
		if (!ValueFormat.isNull(separate) && barcode.contains(separate) || ValueFormat.isNull(separate)) {
			String materialSql = "select term,tm_name,rulestart,term_length,rule_id,pda_field,material_matching,is_select,memo from mapp_ext_tmrule_b where pk_tmrule = '"
					+ pk_tmrule + "' order by term";
			List<HashMap<String, String>> tmBList = DBCrud.select(activity, materialSql);
			String tenantid = SharedPreferenceUtil.getStringData("tenantId");
			// Tenants 't82zlgqp' and 'p8umjh9d' parse vbdef1 items before the normal pass. On
			// CgrkCollectDataActivity, the batch in vbdef1 can then give a production date via
			// getDprodateBYVbat.
			if ("t82zlgqp".equals(tenantid) || "p8umjh9d".equals(tenantid)) {
				if (!isOLShowFlag) {
					for (int j = 0; j < tmBList.size(); j++) {
						HashMap<String, String> tmBMap = tmBList.get(j);
						String pdaField = tmBMap.get("pda_field");
						if ("vbdef1".equals(pdaField)) {
							analyWlmRule(tmBMap, separate, barcode, isexec);
						}
					}
					try {
						if (activity instanceof CgrkCollectDataActivity) {
							String vbdef1 = barCodeMap.get("vbdef1");
							String dprodateBYVbat = getDprodateBYVbat(vbdef1);
							if (!ValueFormat.isNull(dprodateBYVbat)) {
								// 生产日期到当天的间隔
								Date date_sc = new SimpleDateFormat("yyyy-MM-dd").parse(dprodateBYVbat);
								Date date_now = new Date();
								Calendar cal = Calendar.getInstance();
								cal.setTime(date_sc);
								Calendar cal2 = Calendar.getInstance();
								cal2.setTime(date_now);
								// 生产日期到当天的相差的毫秒数
								long time1 = cal2.getTimeInMillis();
								long time2 = cal.getTimeInMillis();
								long diff = Math.abs(time1 - time2);
								// Whole days between that date and now, in either direction:
								// milliseconds divided by 86,400,000, e.g. dates 200 days apart
								// give 200, above the 183-day limit.
								long day_sc = diff / (1000 * 60 * 60 * 24);
								if (day_sc > 183) {
									// The flag is set before asking, so the check runs only once
									// until analy_BarCode resets it. Any dialog result other than
									// -1 ends the method with no callback, and exceptions in this
									// check are ignored.
									isOLShowFlag = true;
									ShowMsgDialog msgDialog = new ShowMsgDialog(activity, "提示",
											"生产日期超过半年，是否保存?", 0);
									int which = msgDialog.showDialog();
									if (which != -1) {
										return;
									}
								}
							}
						}
					} catch (Exception e) {
					}
				}

			}
			// Normal pass: without a separator each item needs both rulestart and term_length; the
			// first item lacking them stops the loop with a toast, leaving later items unparsed.
			for (int j = 0; j < tmBList.size(); j++) {
				HashMap<String, String> tmBMap = tmBList.get(j);
				if (ValueFormat.isNull(separate)
						&& (ValueFormat.isNull(tmBMap.get("rulestart")) || ValueFormat.isNull(tmBMap.get("term_length")))) {
					Toast.makeText(activity, MappApplication.getContext().getResources().getString(R.string.msg_wzdnrfgfqswcdbs),
							Toast.LENGTH_SHORT).show();
					break;
				}
				analyWlmRule(tmBMap, separate, barcode, isexec);
			}
		} else {
			Toast.makeText(activity, MappApplication.getContext().getResources().getString(R.string.msg_myppdwlmgz), Toast.LENGTH_SHORT)
					.show();
		}
		// Preview mode sets the flags from the parsed keys and records a mode in Pfxx. It records
		// 'true' when lsh or serialcode is present with other fields, 'false' when it is the only
		// field, and 'truec' when there is only a material code.
		if (!isexec) {
			if (barCodeMap.containsKey("lsh")) {
				islsh = true;
			}
			if (barCodeMap.containsKey("serialcode")) {
				isSerial = true;
			}
			if (islsh || isSerial) {
				if (barCodeMap.size() > 1) {
					Pfxx.setIsWlm("true");
				} else {
					Pfxx.setIsWlm("false");
				}
			} else if (barCodeMap.containsKey("cinvcode")) {
				Pfxx.setIsWlm("truec");
			}

		}

		// Executing mode first clears the remembered rule, so the next scan starts without a
		// preset.
		if (activity instanceof IAfterBarCode && isexec) {
			// 此处清空本地最后物料码规则缓存
			SharedPreferenceUtil.SaveData("pk_tmrule", "");
			SharedPreferenceUtil.SaveData("separate", "");
			String tenantid = SharedPreferenceUtil.getStringData("tenantId");
			// Tenants 'egsuzu39' and 'buly7upu' derive a missing material code from
			// materialmnecode for codes longer than 12 characters. When ValueFormat.checkStr is
			// false for the first character, the first eight characters are tried exactly, then
			// with LIKE. Otherwise, when checkStr is true for the second character or the code has
			// 15 characters, characters 8 to 10 are tried, then characters 8 to 11 (still 8 to 10
			// for 15-character codes).
			if ("egsuzu39".equals(tenantid) || "buly7upu".equals(tenantid)) {
				if (ValueFormat.isNull(barCodeMap.get("cinvcode")) && !ValueFormat.isNull(barcode) && barcode.length() > 12) {
					if (!ValueFormat.checkStr(barcode.substring(0, 1))) {
						String mnecode = escapeSql(barcode.substring(0, 8));
						String sql = "select pk_material,code,name,inTaxrate from mapp_bd_material where materialmnecode = '"
								+ mnecode + "'";
						List<HashMap<String, String>> lst = DBCrud.select(activity, sql);
						if (lst == null || lst.size() == 0) {
							sql = "select pk_material,code,name,inTaxrate from mapp_bd_material where materialmnecode like '%"
									+ mnecode + "%'";
							lst = DBCrud.select(activity, sql);
						}
						// Several matches open the material picker; the chosen code and a batch
						// from ValueFormat.getBatchcode are stored.
						HashMap<String, String> map = selectMaterialByLst(activity, lst);
						if (map != null && map.size() > 0) {
							if (!ValueFormat.isNull(map.get("code"))) {
								String vbatchcode = ValueFormat.getBatchcode(barcode);
								barCodeMap.put("vbatchcode", vbatchcode);
								barCodeMap.put("cinvcode", map.get("code"));
							}
						}
					} else if (ValueFormat.checkStr(barcode.substring(1, 2)) || barcode.length() == 15) {
						String mnecode = escapeSql(barcode.substring(7, 10));
						String sql = "select pk_material,code,name,inTaxrate from mapp_bd_material where materialmnecode = '"
								+ mnecode + "'";
						List<HashMap<String, String>> lst = DBCrud.select(activity, sql);
						if (lst == null || lst.size() == 0) {
							sql = "select pk_material,code,name,inTaxrate from mapp_bd_material where materialmnecode like '%"
									+ mnecode + "%'";
							lst = DBCrud.select(activity, sql);
							if (lst == null || lst.size() == 0) {
								mnecode = escapeSql(barcode.substring(7, 11));
								if (barcode.length() == 15) {
									mnecode = escapeSql(barcode.substring(7, 10));
								}
								sql = "select pk_material,code,name,inTaxrate from mapp_bd_material where materialmnecode = '"
										+ mnecode + "'";
								lst = DBCrud.select(activity, sql);
								if (lst == null || lst.size() == 0) {
									sql = "select pk_material,code,name,inTaxrate from mapp_bd_material where materialmnecode like '%"
											+ mnecode + "%'";
									lst = DBCrud.select(activity, sql);
								}
							}
						}
						HashMap<String, String> map = selectMaterialByLst(activity, lst);
						if (map != null && map.size() > 0) {
							if (!ValueFormat.isNull(map.get("code"))) {
								String vbatchcode = ValueFormat.getBatchcode(barcode);
								barCodeMap.put("vbatchcode", vbatchcode);
								barCodeMap.put("cinvcode", map.get("code"));
							}
						}
					}
				}
			}

			// When cinvcode is a match field but still empty, the scan stops with a toast and no
			// callback, except for tenant 'cltejbre'.
			if (whereFields.contains("cinvcode") && ValueFormat.isNull(barCodeMap.get("cinvcode"))
					&& !"cltejbre".equals(tenantid)) {
				Toast.makeText(activity,
						MappApplication.getContext().getResources().getString(R.string.msg_ctmxxyw_bnhqwlbm), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, barcode);
		}
	}

	/**
	 * Removes CR, LF, tab, non-breaking space, ideographic space and byte-order mark anywhere in
	 * the text, then trims, e.g. '\tAB12\r\n' gives 'AB12'. Null gives an empty string.
	 */
	private static String cleanBarValue(String s) {
		if (s == null) return "";
		return s.replaceAll("[\\r\\n\\t\\u00A0\\u3000\\uFEFF]", "").trim();
	}

	/**
	 * Doubles single quotes for use inside a quoted SQL literal, e.g. O'K becomes O''K; null stays
	 * null.
	 */
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}


	/**
	 * 按物料码规则的一项解析条码值并写入条码信息
	 */
	public static String analyWlmRule(HashMap<String, String> hs_rule, String separate, String barcode,
									  boolean isexec) {
		// Parses one rule item into barCodeMap and returns the extracted value. A selected item
		// (is_select 'Y') adds its match field: cinvcode when material_matching is 'Y', otherwise
		// its pda_field.
		if ("Y".equals(hs_rule.get("is_select"))) {
			if ("Y".equals(hs_rule.get("material_matching"))) {
				whereFields.add("cinvcode");
			} else if (!ValueFormat.isNull(hs_rule.get("pda_field"))) {
				whereFields.add(hs_rule.get("pda_field"));
			}
		}
		String pda_field = hs_rule.get("pda_field");
		// The lsh and serialcode targets also set the flags used by isLsh, isSerial and isOneHas.
		if ("lsh".equals(hs_rule.get("pda_field"))) {
			islsh = true;
		}
		if ("serialcode".equals(hs_rule.get("pda_field"))) {
			isSerial = true;
		}
		String new_bar[] = { "" };
		String rule_id = hs_rule.get("rule_id");

		// An item with rule_id is a nested rule. Its extracted piece is parsed again by every item
		// of the child rule, using the child's separator, and the last child's value is returned
		// without storing the parent's own field.
		if (!ValueFormat.isNull(rule_id)) {// 有子规则
			new_bar[0] = getWlmNewBar(hs_rule, separate, barcode);
			String ruleSql = "select * from mapp_ext_tmrule_h where pk_tmrule = '" + rule_id + "'";
			HashMap<String, String> ruleMap = DBCrud.selectOneRow(activity, ruleSql);
			String retTmBSql = "select * from mapp_ext_tmrule_b where pk_tmrule = '" + rule_id + "' order by term";
			List<HashMap<String, String>> retTmBList = DBCrud.select(activity, retTmBSql);

			for (int j = 0; j < retTmBList.size(); j++) {
				HashMap<String, String> retTmBMap = retTmBList.get(j);
				new_bar[0] = analyWlmRule(retTmBMap, ruleMap.get("separate"), new_bar[0], isexec);
			}

			return new_bar[0];
		}
		new_bar[0] = getWlmNewBar(hs_rule, separate, barcode);

		String tenantid = SharedPreferenceUtil.getStringData("tenantId");
		// Material matching on a field other than cinvcode converts the piece into a material code
		// stored under cinvcode.
		if ("Y".equals(hs_rule.get("material_matching")) && !"cinvcode".equals(hs_rule.get("pda_field"))
				&& !ValueFormat.isNull(hs_rule.get("pda_field"))) {
			// SKU fields are matched on sku id, code, name or barcode joined to the material; the
			// material code is kept and the SKU id is stored under skuid.
			if (hs_rule.get("pda_field").contains("sku")) {
				String skuSql = "select m.code,s.id from mapp_bd_material m left join mapp_bd_sku s on s.productid = m.pk_material where s.id = '"
						+ escapeSql(new_bar[0].trim()) + "' or s.code = '" + escapeSql(new_bar[0].trim()) + "' or s.name = '"
						+ escapeSql(new_bar[0].trim()) + "' or s.barcode = '" + escapeSql(new_bar[0].trim()) + "'";
				HashMap<String, String> skuMap = DBCrud.selectOneRow(activity, skuSql);
				new_bar[0] = skuMap.get("code");
				barCodeMap.put(FIELD_SKU, skuMap.get("id"));
				pda_field = "cinvcode";
			} else {
				String nodeBar = hs_rule.get("pda_field");
				String khbqFlag = hs_rule.get("memo");
				String sql = "";
				// cinvname is compared with the name column. With memo 'khbq', vbdef items compare
				// against the khbq column instead, and tenant 'bj3py1go' also marks khbqflag 'Y'.
				if ("cinvname".equals(nodeBar)) {
					nodeBar = "name";
				} else if ("erpcode".equals(nodeBar) || nodeBar.contains("vbdef")) {
					if (!ValueFormat.isNull(khbqFlag) && "khbq".equals(khbqFlag)) {
						if (!"erpcode".equals(nodeBar)) {
							nodeBar = khbqFlag;
						}
						if ("bj3py1go".equals(tenantid)) {
							barCodeMap.put("khbqflag", "Y");
						}

					}
				}

				// The scanned piece loses the same invisible characters that the SQL expression
				// cleanCol strips from the column, so padded values on either side still compare
				// equal.
				String bar = escapeSql(cleanBarValue(new_bar[0]));

				String cleanCol = "trim(replace(replace(replace(replace(replace(replace(ifnull(" + nodeBar + ",''),'\r',''),'\n',''),'\t',''),'\u00A0',''),'\u3000',''),'\uFEFF',''))";

				// Loose match: the value is found as one entry of a comma list (e.g. column
				// 'A1,B2,C3' matches 'B2'), or is equal after cleaning, or is contained anywhere.
				sql = "select code,name from mapp_bd_material  where "
						+ "(','||" + nodeBar + "||',' like '%," + bar + ",%' "
						+ "    or ','||" + cleanCol + "||',' like '%," + bar + ",%' "
						+ "    or " + cleanCol + " = '" + bar + "' "
						+ "    or " + cleanCol + " like '%" + bar + "%')";

				// Tenants 'hfk4qtat' and 'm50ad27d' use only the loose match; a value starting
				// with 'ZX' or 'DX' is searched without that prefix, e.g. 'ZX123' by LIKE '%123%'.
				if ("hfk4qtat".equals(tenantid) || "m50ad27d".equals(tenantid)) {
					if (new_bar[0].trim().startsWith("ZX") || new_bar[0].trim().startsWith("DX")) {
						sql = "select code from mapp_bd_material where " + nodeBar + " like '%"
								+ escapeSql(new_bar[0].trim().substring(2)) + "%'";
					}
				}

				List<HashMap<String, String>> lst = null;
				// Other tenants try the strictest match first: raw column equality, then cleaned
				// equality, then the loose query.
				if (!"hfk4qtat".equals(tenantid) && !"m50ad27d".equals(tenantid)) {
					lst = DBCrud.select(activity, "select code,name from mapp_bd_material where "
							+ nodeBar + " = '" + bar + "'");
					if (lst.size() == 0) {
						lst = DBCrud.select(activity, "select code,name from mapp_bd_material where "
								+ cleanCol + " = '" + bar + "'");
					}
					if (lst.size() == 0) {
						lst = DBCrud.select(activity, sql);
					}
				} else {
					lst = DBCrud.select(activity, sql);
				}
				// One row gives its code. With isexec true or on WlxclActivity, several rows open
				// a blocking picker, and no rows show a toast and return an empty value with
				// nothing stored. Otherwise the raw piece is kept as the material code.
				if (lst.size() == 1) {
					new_bar[0] = lst.get(0).get("code");
				} else {
					if (isexec || activity instanceof WlxclActivity) {
						if (lst.size() > 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle(MappApplication.getContext().getResources().getString(R.string.txt_wlxz));
							String listValue[] = new String[lst.size()];
							final String listCode[] = new String[lst.size()];
							for (int i = 0; i < lst.size(); i++) {
								listCode[i] = "" + lst.get(i).get("code");
								listValue[i] = lst.get(i).get("code") + "  " + lst.get(i).get("name") + ";";
							}
							builder.setAdapter(new SelMaterialAdapter(getActivity().getBaseContext(), listValue, null),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											new_bar[0] = listCode[which];
											throw new RuntimeException();
										}
									});
							builder.setCancelable(false);

							Dialog loadingDialog = builder.show();
							try {
								Looper.loop();
							} catch (RuntimeException ex) {
							}
							loadingDialog.dismiss();
						} else {
							Toast.makeText(activity, MappApplication.getContext().getResources().getString(
									R.string.msg_wppdlyhqqrssmsfzq), Toast.LENGTH_SHORT)
									.show();
							return "";
						}
					}
				}
				// The result is stored under cinvcode whatever pda_field named.
				pda_field = "cinvcode";

			}

		}

		// An empty piece is stored as is.
		if (ValueFormat.isNull(new_bar[0])) {
			barCodeMap.put(pda_field, new_bar[0]);
		} else {
			// Dates: a six-digit value gets its century from getYyyymmdd; str keeps the original
			// trimmed text for messages and letter-month parsing.
			if ("dproducedate".equals(pda_field) || "dexpirationdate".equals(pda_field)) {
				String str = new_bar[0].trim();
				// 6位日期补全为8位
				new_bar[0] = getYyyymmdd(new_bar[0].trim());
				if (ValueFormat.isNull(hs_rule.get("memo"))) {
					// Without a memo, values longer than six characters without dashes get dashes
					// inserted, e.g. '20200821' becomes '2020-08-21'.
					if (!ValueFormat.isNull(new_bar[0]) && new_bar[0].length() > 6 && !new_bar[0].contains("-")) {
						// 日期处理，如20200821，变成2020-08-21
						new_bar[0] = new_bar[0].substring(0, 4) + "-" + new_bar[0].substring(4, 6) + "-"
								+ new_bar[0].substring(6, new_bar[0].length());
					}
					// Tenants 'trtofr7u' and 'g9exe6pl' read a five-character production date with
					// the month as a letter: 'A' to 'L' become 01 to 12 and '20' is prefixed. E.g.
					// '24C15' gives '20240315', parsed strictly into '2024-03-15'. An invalid
					// result shows a toast and returns empty without storing.
					if ("dproducedate".equals(pda_field)
							&& ("trtofr7u".equals(tenantid) || "g9exe6pl".equals(tenantid))
							&& !ValueFormat.isNull(str) && 5 == str.length()) {
						// 月份用字母A-L表示
						new_bar[0] = "20" + str.replace("A", "01").replace("B", "02").replace("C", "03").replace("D",
								"04").replace("E", "05").replace("F", "06").replace("G", "07").replace("H", "08")
								.replace("I", "09").replace("J", "10").replace("K", "11").replace("L", "12");
						String convertedDate = new_bar[0];
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
						sdf.setLenient(false);
						try {
							new_bar[0] = sdf1.format(sdf.parse(new_bar[0].replace("-", "")));
						} catch (ParseException e) {
							e.printStackTrace();
							Toast.makeText(activity, "【" + convertedDate + "】"
									+ MappApplication.getContext().getResources().getString(R.string.msg_bshfrq),
									Toast.LENGTH_SHORT).show();
							return "";
						}
					} else {
						// Other dates are only validated with a strict parse; the stored value is
						// the dashed text, and a value such as '20201340' (month 13) shows a toast
						// and returns empty.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
						sdf.setLenient(false);
						try {
							sdf1.format(sdf.parse(new_bar[0].replace("-", "")));
						} catch (ParseException e) {
							e.printStackTrace();
							Toast.makeText(activity, "【" + str + "】"
									+ MappApplication.getContext().getResources().getString(R.string.msg_bshfrq),
									Toast.LENGTH_SHORT).show();
							return "";
						}
					}

					barCodeMap.put(pda_field, new_bar[0]);
				} else {
					// A memo 'format:pattern' parses the original text, dashes removed, with that
					// pattern and stores yyyy-MM-dd, e.g. 'format:ddMMyyyy' turns '21082020' into
					// '2020-08-21'. A parse error keeps the century-expanded value.
					String formatStr = hs_rule.get("memo");
					int indexOf = formatStr.indexOf("format:");
					String dateStr = new_bar[0];
					if (indexOf >= 0) {
						try {
							formatStr = formatStr.replace("format:", "");
							SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
							SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
							dateStr = sdf1.format(sdf.parse(str.replace("-", "")));
						} catch (Exception e) {
						}
					}
					barCodeMap.put(pda_field, dateStr);

				}
			} else if ("nnum".equals(pda_field) || "nassistnum".equals(pda_field)) {
				// Quantities for tenants 'nzdvj5f6', 'xwadzfy7' and 'wxpjwn9h': a memo 'a,b' gives
				// a decimal count a, e.g. a = 2 turns '12345' into '123.45'.
				if (("nzdvj5f6".equals(tenantid) || "xwadzfy7".equals(tenantid)) || "wxpjwn9h".equals(tenantid)) {
					String intStr = "";
					String decStr = "";
					if (!ValueFormat.isNull(hs_rule.get("memo"))) {
						String[] split = hs_rule.get("memo").split(",");
						if (split.length > 1) {
							decStr = split[1];
						}
						intStr = split[0];

					}
					if (ValueFormat.objToDouble(intStr) > 0) { // 按小数位数插入小数点
						int pointIndex = Integer.parseInt(ValueFormat.objToNumberStr(intStr));
						StringBuilder sb = new StringBuilder(new_bar[0].trim());
						sb.insert(new_bar[0].trim().length() - pointIndex, '.');
						barCodeMap.put(pda_field, sb.toString());
					} else {
						// Without a, codes of at least 21 characters carry a four-character
						// indicator at characters 17 to 20, or at the 1-based 'start.end' range
						// given by b. Its fourth character sets the digits before the point: '3'
						// gives 3, '1' gives 5, anything else 4, e.g. '0020000' with 4 becomes
						// '0020.000'.
						if (barcode.length() >= 1 + 8 + 6 + 6) {
							// 磅数位标识
							String point = "";
							// 磅数位
							String tz = barcode.substring(16, 20);
							if (!ValueFormat.isNull(decStr)) {
								String[] points = decStr.split("\\.");
								if (points.length > 1) {
									tz = barcode.substring(Integer.parseInt(ValueFormat.objToNumberStr(points[0])) - 1,
											Integer.parseInt(ValueFormat.objToNumberStr(points[1])));
								}
							}

							if (!ValueFormat.isNull(tz)) {
								point = tz.charAt(3) + "";
							}
							// 按标识确定小数点插入位置
							int pointIndex = 4;
							if ("3".equals(point)) {
								pointIndex = 3;
							} else if ("2".equals(point)) {
							} else if ("1".equals(point)) {
								pointIndex = 5;
							}
							StringBuilder sb = new StringBuilder(new_bar[0].trim());
							sb.insert(pointIndex, '.');
							// A '2' as the indicator's second character converts pounds to
							// kilograms by 0.4536, e.g. 20.0 becomes 9.072 before
							// ValueFormat.formatNum formats it.
							if (!ValueFormat.isNull(tz) && tz.charAt(1) == '2') {
								// 磅换算为千克
								double numd = Double.parseDouble(sb.toString());
								numd = numd * 0.4536;
								String numfor = ValueFormat.formatNum(numd);
								sb = new StringBuilder(numfor);
							}
							barCodeMap.put(pda_field, sb.toString());
						} else {
							barCodeMap.put(pda_field, new_bar[0].trim());
						}
					}
				} else {
					// Other tenants: a memo with 'scale:' inserts a point that many digits from
					// the right, e.g. 'scale:2' turns '1234' into '12.34'. decNum parses the memo
					// from 'scale:' onward and stays 0 when that fails; the insert runs only while
					// decNum is below the memo length minus six.
					if (!ValueFormat.isNull(hs_rule.get("memo"))) {
						String formatStr = hs_rule.get("memo");
						int indexOf = formatStr.indexOf("scale:");
						if (indexOf >= 0) {
							int decNum = 0;
							try {
								decNum = Integer.parseInt(formatStr.substring(indexOf));
							} catch (Exception e1) {
							}

							if (decNum >= 0 && decNum < formatStr.length() - 6) {
								int scale = Integer.parseInt(ValueFormat.objToNumberStr(formatStr.replace("scale:", "")));
								StringBuilder sb = new StringBuilder(new_bar[0].trim());
								sb.insert(new_bar[0].trim().length() - scale, '.');
								barCodeMap.put(pda_field, sb.toString());
							} else {
								barCodeMap.put(pda_field, new_bar[0].trim());
							}
						} else {
							barCodeMap.put(pda_field, new_bar[0].trim());
						}
					} else {
						barCodeMap.put(pda_field, new_bar[0].trim());
					}
				}
			} else {
				barCodeMap.put(pda_field, new_bar[0].trim());
			}
		}

		// Custom vbdef and vfree fields not yet in ShowBillInfoUtil.showFields are appended there,
		// with their item name tm_name in showFieldNames, growing both global arrays by one.
		// Existing names are rewritten as string-resource text when a resource of that name
		// exists.
		if (!ValueFormat.isNull(hs_rule.get("pda_field"))) {
			if (hs_rule.get("pda_field").startsWith("vbdef") || hs_rule.get("pda_field").startsWith("vfree")) {
				if (!Arrays.asList(ShowBillInfoUtil.showFields).contains(hs_rule.get("pda_field"))) {
					int intid = 0;
					String[] newArr = Arrays.copyOf(ShowBillInfoUtil.showFields,
							ShowBillInfoUtil.showFields.length + 1);
					StringBuffer newStrCodes = new StringBuffer();
					for (String name : ShowBillInfoUtil.showFieldNames) {
						intid = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
						newStrCodes.append((intid == 0 ? name :
								activity.getResources().getString(intid)) + ",");
					}
					// Appending 'null' before splitting leaves one spare slot at the end for the
					// new name.
					String[] arr2 = newStrCodes.append("null").toString()
							.split(",");
					newArr[ShowBillInfoUtil.showFields.length] = hs_rule.get("pda_field");
					arr2[ShowBillInfoUtil.showFieldNames.length] = hs_rule.get("tm_name");

					ShowBillInfoUtil.showFields = newArr;
					ShowBillInfoUtil.showFieldNames = arr2;
				}
			}
		}
		return new_bar[0];
	}

	/**
	 * Cuts an item's piece out of the code. Without a separator, rulestart is 1-based and
	 * term_length is the length, e.g. start 3 and length 4 on 'ABCDEFGH' give 'CDEF'. With one,
	 * the term-th part (1-based) from ValueFormat.splitMethod is taken, then cut by start and
	 * length, from start to the end, or to the first term_length characters when only one is
	 * given.
	 */
	public static String getWlmNewBar(HashMap<String, String> hs_rule, String separate, String barcode) {
		String new_bar = "";
		if (ValueFormat.isNull(separate)) {
			int from_site = Integer.parseInt(hs_rule.get("rulestart"));
			int to_site = from_site + Integer.parseInt(hs_rule.get("term_length"));
			new_bar = barcode.substring(from_site - 1, to_site - 1);
		} else {
			String[] strs = ValueFormat.splitMethod(barcode, separate,
					Integer.parseInt(hs_rule.get("total_item") == null ? "0" : hs_rule.get("total_item")));
			new_bar = strs[Integer.parseInt(hs_rule.get("term")) - 1];
			if (!ValueFormat.isNull(hs_rule.get("rulestart")) && !ValueFormat.isNull(hs_rule.get("term_length"))) {
				int from_site = Integer.parseInt(hs_rule.get("rulestart"));
				int to_site = from_site + Integer.parseInt(hs_rule.get("term_length"));
				new_bar = new_bar.substring(from_site - 1, to_site - 1);
			} else if (!ValueFormat.isNull(hs_rule.get("rulestart")) && ValueFormat.isNull(hs_rule.get("term_length"))) {
				new_bar = new_bar.substring(Integer.parseInt(hs_rule.get("rulestart")) - 1);
			} else if (ValueFormat.isNull(hs_rule.get("rulestart")) && !ValueFormat.isNull(hs_rule.get("term_length"))) {
				new_bar = new_bar.substring(0, Integer.parseInt(hs_rule.get("term_length")));
			}
		}
		// The piece is trimmed in every case.
		new_bar = new_bar.trim();
		return new_bar;
	}

	/**
	 * 6位的yyMMdd日期补全世纪，取与当前年份最接近的年份
	 *
	 * @param yymmdd
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private static String getYyyymmdd(String yymmdd) {
		// Candidates are the two-digit year in the previous, current and next century, and the
		// closest to now wins; ties keep the current century, then the previous. E.g. with nowYear
		// 2024, '991231' weighs 1999 (25), 2099 (75) and 2199 (175) and becomes '19991231'. Any
		// other length is returned unchanged.
		if (yymmdd != null && yymmdd.length() == 6) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
			String now = sdf.format(new Date());
			int nowYear = Integer.parseInt(now);
			int nowFront2 = Integer.parseInt(now.substring(0, 2));
			String yyYear = yymmdd.substring(0, 2);
			int early = nowFront2 - 1;
			int v1 = nowYear - Integer.parseInt(early + yyYear);
			int v2 = Integer.parseInt(nowFront2 + yyYear) - nowYear;
			// Only v2 can be negative, since the previous-century candidate is always earlier and
			// the next-century one always later than now.
			if (v2 < 0) {
				v2 *= -1;
			}
			int late = nowFront2 + 1;
			int v3 = Integer.parseInt(late + yyYear) - nowYear;
			int yyyy = nowFront2;
			int compareNum = v2;

			if (v1 < v2) {
				yyyy = early;
				compareNum = v1;
			}
			if (compareNum > v3) {
				yyyy = late;
				compareNum = v3;
			}
			yymmdd = yyyy + yyYear + yymmdd.substring(2);
		}
		return yymmdd;
	}

	/**
	 * Gives the shared result a fresh list and maps and clears both flags; lastBarcode, bartype,
	 * iswmgz and isOLShowFlag are left as they are.
	 */
	private static void initVariableValue() {
		whereFields = new ArrayList<String>();
		itemConfigMap = new HashMap<String, HashMap<String, String>>();
		barCodeMap = new HashMap<String, String>();
		islsh = false;
		isSerial = false;
	}

	/**
	 * Looks up a rack by code within the current warehouse from Pfxx. The exception thrown when
	 * none is found is what sends type 02 codes to the material fallbacks; afterRack is called
	 * only with isexec true.
	 */
	public static void analy_RackCode(Activity activity, String barcode, boolean isexec) throws Exception {
		String sql1 = "select pk_rack, name from mapp_bd_rack where code='" + escapeSql(barcode) + "' and pk_stordoc='"
				+ escapeSql(Pfxx.getPk_stordoc()) + "'";
		HashMap<String, String> rackmap = DBCrud.selectOneRow(activity, sql1);
		if (rackmap == null || rackmap.size() <= 0) {
			throw new Exception("" + MappApplication.getContext().getResources().getString(R.string.msg_wzddydhwxx));
		}

		if (activity instanceof IAfterBarCode && isexec) {
			((IAfterBarCode) activity).afterRack(rackmap.get("pk_rack"), rackmap.get("name"));
		}
	}

	/**
	 * 解析条码，并判断哪些字段用于查询
	 */
	private static void analysisQrCode(String code, String barValue, String marker, List<String> fieldlist,
			boolean isexec) throws Exception {
		// Splits a configured code's value by the marker into the config's item list, in order,
		// and delivers the map; fieldlist comes from getQrConfigDetail.
		barCodeMap = new HashMap<String, String>();
		int last = 0; // 读取上一次的符号位置
		int current = 0;
		List<String> tmpselectlist = new ArrayList<String>(); // 按分隔符切出的各段
		String[] newdocs = null;

		// Counts the pieces followed by a marker, so each field needs a marker after it: 'A1@B2@'
		// gives two pieces and fits two fields, while 'A1@B2' gives one and fails. A marker at
		// position 0, or an empty marker, stops the count at once and skips the check.
		while ((current = barValue.indexOf(marker, last)) > 0) {
			tmpselectlist.add(barValue.substring(last, current));
			last = marker.length() + current;
		}

		// 暂时只做长度判断
		if (tmpselectlist.size() > 0 && tmpselectlist.size() != fieldlist.size()) {
			throw new Exception("" + MappApplication.getContext().getResources().getString(R.string.msg_tmzbzq));
		}
		// 根据分隔符进行分隔成字段 分隔次数加1
		newdocs = ValueFormat.splitMethod(barValue, marker, fieldlist.size() + 1);
		// Item i receives piece i from ValueFormat.splitMethod, which is asked for one part more
		// than there are items; lsh and serialcode items set their flags.
		for (int i = 0; i < fieldlist.size(); i++) {
			String itemcode = fieldlist.get(i);
			barCodeMap.put(itemcode, newdocs[i]);
			if (AnalysisBarCode.FIELD_LSH.equals(itemcode)) {
				islsh = true;
			}
			if (AnalysisBarCode.FIELD_SERIALCODE.equals(itemcode)) {
				isSerial = true;
			}
		}
		// With an empty marker the first item is added as a match field.
		if (ValueFormat.isNull(marker)) { // 如果分隔符为空
			whereFields.add(fieldlist.get(0));
		}

		// 增加erpcode码解析
		if (!barCodeMap.containsKey("cinvcode") && barCodeMap.containsKey("erpcode") && isexec) {
			// When the config yields erpcode but no cinvcode and isexec is true, the material is
			// looked up by erpcode. One row supplies cinvcode, several open a picker showing spec
			// and type, and cinvcode becomes a match field either way.
			StringBuffer sql = new StringBuffer();
			sql.append("select * from mapp_bd_material where erpcode = '" + escapeSql(barCodeMap.get("erpcode")) + "' ");
			List<HashMap<String, String>> datalist = DBCrud.select(AnalysisBarCode.activity, sql.toString());
			if (datalist != null && datalist.size() > 0) {
				if (datalist.size() == 1) {
					barCodeMap.put("cinvcode", datalist.get(0).get("code"));
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(AnalysisBarCode.activity);
					builder.setTitle(AnalysisBarCode.activity.getResources().getString(R.string.title_xzygwl));
					String listValue[] = new String[datalist.size()];
					String listMxTip[] = new String[datalist.size()];
					for (int i = 0; i < datalist.size(); i++) {
						HashMap<String, String> map = datalist.get(i);
						listValue[i] = (i + 1) + ":" + map.get("code") + "  " + map.get("name");
						listMxTip[i] = "";
						String[] mxTipsKeys = { "materialspec", "materialtype" };
						String[] mxTipsString = { AnalysisBarCode.activity.getResources().getString(R.string.mx_materialspec),
								AnalysisBarCode.activity.getResources().getString(R.string.mx_materialtype) };
						for (int j = 0; j < mxTipsKeys.length; j++) {
							String mValue = map.get(mxTipsKeys[j]);
							if (mValue != null && !"".equals(mValue)) {
								listMxTip[i] = listMxTip[i] + mxTipsString[j] + ":" + mValue + "\n";
							}
						}
					}
					builder.setAdapter(new SelMaterialAdapter(AnalysisBarCode.activity, listValue, listMxTip),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									barCodeMap.put("cinvcode", datalist.get(which).get("code"));
									whereFields.add("cinvcode");
									throw new RuntimeException();
								}
							});
					// Cancel calls setLastBarcode(null), which resets the shared state, and clears
					// the scan field of an ICBaseActivity; like a pick, it throws to leave the
					// nested loop.
					builder.setNegativeButton(AnalysisBarCode.activity.getResources().getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setLastBarcode(null);
									if (AnalysisBarCode.activity instanceof ICBaseActivity) {
										((ICBaseActivity) AnalysisBarCode.activity).getEt_barcode().setTag("");
										((ICBaseActivity) AnalysisBarCode.activity).getEt_barcode().setText("");
										((ICBaseActivity) AnalysisBarCode.activity).setScanBegin(false);
									}
									// 抛出异常以退出下面的消息循环
									throw new RuntimeException();
								}
							});
					builder.setCancelable(false);

					Dialog loadingDialog = builder.show();
					try {
						Looper.loop();
					} catch (RuntimeException ex) {
					}
					loadingDialog.dismiss();

				}
				whereFields.add(AnalysisBarCode.FIELD_CINVCODE);
			}
		}
		// The result is delivered even when no material code was resolved.
		if (activity instanceof IAfterBarCode && isexec) {
			((IAfterBarCode) activity).afterMaterial(barCodeMap, whereFields, code);
		}
	}

	/**
	 * 获取规则的明细配置规则值
	 *
	 * @param pk_config
	 * @return
	 */
	public static List<String> getQrConfigDetail(Context context, String pk_config) {
		// Items are read in xh order. Each item code is returned, added to whereFields when
		// is_where is 'Y', and stored with its row in itemConfigMap, so two calls in one parse add
		// duplicate match fields. A config with no rows gives an empty list.
		List<HashMap<String, String>> configlist = DBCrud.select(context,
				"select * from mapp_barconfig_b where  pk_config='" + escapeSql(pk_config) + "'  order by xh");
		List<String> tmplist = new ArrayList<String>();
		for (HashMap<String, String> map : configlist) {
			String itemcode = map.get("itemcode");
			String is_where = map.get("is_where");
			tmplist.add(itemcode);
			if ("Y".equals(is_where)) {
				whereFields.add(itemcode);
			}
			itemConfigMap.put(itemcode, map);
		}

		return tmplist;
	}

	/**
	 * 获取所有条码规则表配置
	 *
	 * @return
	 * @throws Exception
	 */
	private static List<HashMap<String, String>> getdicbartype() throws Exception {
		// Reads every config row with its marker, key, code and type.
		List<HashMap<String, String>> configlist = DBCrud.select(activity,
				"select marker,pk_config,configcode,bartype from mapp_barconfig");
		return configlist;
	}

	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity activity) {
		// Switching to a different screen resets the cache and shared state; the first call, with
		// no previous screen, keeps them.
		if (AnalysisBarCode.activity != null && AnalysisBarCode.activity != activity) {
			// 切换了界面，清空条码缓存
			setLastBarcode(null);
		}
		AnalysisBarCode.activity = activity;
	}

	public static String getLastBarcode() {
		return lastBarcode;
	}

	public static HashMap<String, String> getBarCodeMap(Activity activity, String code, String code1) {
		// Null gives a new empty map that is not tied to the shared state.
		if (code == null) {
			return new HashMap<String, String>();
		}
		// A new code is parsed in preview mode (isexec false), which makes no callbacks and shows
		// no errors; the shared map is returned, possibly empty when parsing failed.
		if ((getLastBarcode() == null || !code.equals(getLastBarcode())) || barCodeMap == null) {
			analy_BarCode(activity, code, false, code1);
		}
		return barCodeMap;
	}

	/**
	 * 获取物料编码
	 *
	 * @param activity
	 * @param code
	 * @return
	 */
	public static String getCinvCode(Activity activity, String code, String code1) {
		HashMap<String, String> barCodeMap = getBarCodeMap(activity, code, code1);
		// Falls back to the scanned text when the parse gave no map or no material code, e.g. an
		// unparsed 'ABC123' is returned as is.
		String cinvcode = code;
		if (barCodeMap != null && barCodeMap.size() > 0) {
			cinvcode = barCodeMap.get(AnalysisBarCode.FIELD_CINVCODE);
			if (cinvcode == null || "".equals(cinvcode)) {
				cinvcode = code;
			}
		}
		return cinvcode;
	}

	/**
	 * 获取单据号
	 *
	 * @param activity
	 * @param code
	 * @return
	 */
	public static String getVbillno(Activity activity, String code, String code1) {
		HashMap<String, String> barCodeMap = getBarCodeMap(activity, code, code1);
		// Empty string when the map is empty; null when it has entries but no billno.
		String vbillno = "";
		if (barCodeMap != null && barCodeMap.size() > 0) {
			vbillno = barCodeMap.get("billno");
		}
		return vbillno;
	}

	/**
	 * 获取单据ID
	 *
	 * @param activity
	 * @param code
	 * @return
	 */
	public static String getBillid(Activity activity, String code, String code1) {
		HashMap<String, String> barCodeMap = getBarCodeMap(activity, code, code1);
		// Same rule with the billid key.
		String billid = "";
		if (barCodeMap != null && barCodeMap.size() > 0) {
			billid = barCodeMap.get("billid");
		}
		return billid;
	}

	/**
	 * 查找SKU ID
	 *
	 * @param activity
	 * @param code
	 * @return
	 */
	public static String getSKUId(Activity activity, String code, String code1) {
		HashMap<String, String> barCodeMap = getBarCodeMap(activity, code, code1);
		// An empty map returns the scanned text. A non-empty map without skuid looks up the
		// material's skuid by cinvcode and returns null when none is found.
		String skuid = code;
		if (barCodeMap != null && barCodeMap.size() > 0) {
			skuid = barCodeMap.get(AnalysisBarCode.FIELD_SKU);
			if (skuid == null || "".equals(skuid)) {
				skuid = null;
			}
			if (skuid == null) {
				if (!ValueFormat.isNull(barCodeMap.get("cinvcode"))) {
					String cinvcode = barCodeMap.get("cinvcode");
					String querysql = "select skuid from mapp_bd_material where code = '" + escapeSql(cinvcode) + "'";
					String msg = DBCrud.selectOne(activity, querysql);
					if (!ValueFormat.isNull(msg)) {
						skuid = msg;
					}
				}
			}
		}
		return skuid;
	}

	public static List<String> getWhereFields(Activity activity, String code, String code1) {
		// The same code returns the cached list. For another code a parse runs only when the
		// current list is empty, so a non-empty list from an earlier code is returned as is.
		if (getLastBarcode() != null && code.equals(getLastBarcode()) && whereFields != null) {
			return whereFields;
		}
		if (whereFields == null || whereFields.size() == 0) {
			analy_BarCode(activity, code, false, code1);
		}
		return whereFields;
	}

	public static boolean isLsh(Activity activity, String code, String code1) {
		// Calls the parser, which returns at once for the cached code, then reports the flag.
		analy_BarCode(activity, code, false, code1);
		return islsh;
	}

	public static boolean isSerial(Activity activity, String code, String code1) {
		// Same pattern for the serial flag.
		analy_BarCode(activity, code, false, code1);
		return isSerial;
	}

	public static HashMap<String, HashMap<String, String>> getItemConfigMap(Activity activity, String code) {
		// 同一条码已解析过则不再解析
		if (getLastBarcode() == null || !code.equals(getLastBarcode()) || itemConfigMap == null) {
			// Parses only when the code is new and the map is empty, so a filled map from another
			// code is returned unchanged.
			if (itemConfigMap == null || itemConfigMap.size() == 0) {
				analy_BarCode(activity, code, false, "");
			}
		}
		return itemConfigMap;
	}

	public static void setLastBarcode(String lastBarcode) {
		AnalysisBarCode.lastBarcode = lastBarcode;
		// Null or empty clears all parse results as well as the key.
		if (lastBarcode == null || "".equals(lastBarcode)) {
			initVariableValue();
		}
	}

	/*
	 * 判断条码信息中是否含有流水号或序列号
	 */
	public static boolean isOneHas(Activity activity, String code, String code1) {
		if (code == null) {
			return false;
		}
		analy_BarCode(activity, code, false, code1);

		// True when the parse set either the lsh or the serial flag.
		return islsh || isSerial;
	}

	/*
	 * 判断条码信息中是否有非零数量
	 */
	public static boolean isHasNumField(Activity activity, String code, String code1) {
		if (code == null) {
			return false;
		}
		boolean flag = false;
		HashMap<String, String> barCodeMap = getBarCodeMap(activity, code, code1);
		if (barCodeMap != null && barCodeMap.size() > 0) {
			String nNum = barCodeMap.get(AnalysisBarCode.FIELD_NNUM);
			if (!ValueFormat.isNull(nNum)) {
				// True only for an nnum that ValueFormat.objToDouble reads as non-zero.
				if (ValueFormat.objToDouble(nNum) != 0) {
					flag = true;
				}
			}
		}
		return flag;
	}

	/**
	 * 有多个从选择列表中选取物料
	 *
	 * @return
	 */
	public static HashMap<String, String> selectMaterialByLst(Activity activity, final List<HashMap<String, String>> mList) {
		// A null or empty list gives null, and a single row is returned itself. Several rows open
		// a non-cancelable picker whose chosen row is copied into a new map; the call blocks in
		// Looper.loop until a choice is made.
		if (mList != null && mList.size() > 0) {
			if (mList.size() > 1) {
				final HashMap<String, String> materiMap = new HashMap<>();
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(MappApplication.getContext().getResources().getString(R.string.txt_wlxz));
				String listValue[] = new String[mList.size()];
				final String listCode[] = new String[mList.size()];
				for (int i = 0; i < mList.size(); i++) {
					listCode[i] = "" + mList.get(i).get("code");
					listValue[i] = mList.get(i).get("code") + "  " + mList.get(i).get("name") + ";";
				}
				builder.setAdapter(new SelMaterialAdapter(getActivity().getBaseContext(), listValue, null),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								HashMap<String, String> sMap = mList.get(which);
								Set<String> keySet = sMap.keySet();
								for (String key : keySet) {
									materiMap.put(key, sMap.get(key));
								}
								throw new RuntimeException();
							}
						});
				builder.setCancelable(false);
				Dialog loadingDialog = builder.show();
				try {
					Looper.loop();
				} catch (RuntimeException ex) {
				}
				loadingDialog.dismiss();
				return materiMap;
			} else {
				return mList.get(0);
			}
		}
		return null;

	}

	/**
	 * 根据批次号推算生产日期（yyyy-MM-dd），不能推算时返回空串
	 */
	public static String getDprodateBYVbat(String vbat) throws Exception {
		// Needs at least four characters starting with a letter; anything else returns an empty
		// string. DateUtil.getLocalDate is read as yyyy-MM-dd, and its first three characters give
		// the decade prefix.
		String ret = "";
		if (!ValueFormat.isNull(vbat) && vbat.length() >= 4) {
			char firstChar = vbat.charAt(0);
			if (Character.isLetter(firstChar)) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				char secondChar = vbat.charAt(1);
				char thirdChar = vbat.charAt(2);
				char fourthChar = vbat.charAt(3);
				// Letter scheme: a second letter from 'O' to 'Z' is the month ('O' = 1 to 'Z' =
				// 12), and a first letter from 'O' to 'W' is the year's last digit ('O' = 1 to 'W'
				// = 9). 'X' gives the next decade with last digit 0: prefix '202' becomes 203 plus
				// '0', i.e. '2030'. E.g. prefix '202' and 'PQ..' give '2022-03-01'.
				if (Character.isLetter(secondChar) && (secondChar >= 'O' && secondChar <= 'Z')) {
					// 首字母O-X表示年份末位，第二个字母表示月份
					char z_char = vbat.charAt(0);
					if (z_char >= 'O' && z_char <= 'X') {
						String now = DateUtil.getLocalDate();
						String year = now.substring(0, 3);
						String month = now.substring(5, 7);
						String day = now.substring(8);
						if (z_char == 'X') {
							year = Integer.parseInt(year) - 1 + 2 + "0";
						} else {
							int cint = vbat.getBytes()[0] - 'N';
							year = year + cint;
						}
						int dint = vbat.getBytes()[1] - 'N';
						month = dint > 9 ? dint + "" : "0" + dint;
						day = "01";
						ret = year + "-" + month + "-" + day;
						// 生产日期不能晚于当前日期，否则往前推十年
						Date parse = sdf.parse(ret);
						Date parse1 = sdf.parse(now);
						// A date after today moves back ten years, and once more if it is still
						// later.
						if (parse.after(parse1)) {
							String temp = ValueFormat.strToStr(Integer.parseInt(year) - 10);
							ret = temp + "-" + month + "-" + day;
							parse = sdf.parse(ret);
							if (parse.after(parse1)) {
								temp = ValueFormat.strToStr(Integer.parseInt(temp) - 10);
								ret = temp + "-" + month + "-" + day;
							}
						}
					}
				} else {
					// 第二位为年份末位，第三、四位为月份
					if (Character.isDigit(secondChar) && (thirdChar == '0' || thirdChar == '1')
							&& Character.isDigit(fourthChar)) {
						// Digit scheme: the second character is the year's last digit and the
						// third and fourth are the month 01 to 12, e.g. prefix '202' and 'A405'
						// give '2024-05-01'. A date after today moves back ten years once.
						Integer month = Integer
								.parseInt(ValueFormat.strToStr(thirdChar) + ValueFormat.strToStr(fourthChar));
						if (month >= 1 && month <= 12) {
							String now = DateUtil.getLocalDate();
							String year = now.substring(0, 3);
							year = year + secondChar;
							ret = year + "-" + thirdChar + fourthChar + "-01";
							// 生产日期不能晚于当前日期，否则往前推十年
							Date parse = sdf.parse(ret);
							Date parse1 = sdf.parse(now);
							if (parse.after(parse1)) {
								String temp = ValueFormat.strToStr(Integer.parseInt(year) - 10);
								ret = temp + "-" + thirdChar + fourthChar + "-01";
							}
						}
					}
				}
			}
		}
		return ret;
	}

}
