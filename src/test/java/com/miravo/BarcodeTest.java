/*
 * Robolectric tests that drive barcode parsing through real scan screens. Each test seeds the
 * app's SQLite tables with materials, label configs or parsing rules, builds an activity, types a
 * code into its barcode field and presses done. It then checks the text in tv_result, the latest
 * toast or the latest dialog. setUp points network calls at the stub server, selects warehouse wh1
 * and adds three materials, two of which share erpcode E002. Any dialog opened during a scan is
 * answered by a callback given to TestSupport.onLooperThread. A few tests call AnalysisBarCode
 * directly.
 */
package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.miravo.db.DBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.base.ICBaseActivity;
import com.miravo.ui.homemade.HomeMadeLLSMSCgrkActivity;
import com.miravo.ui.rkgl.CgrkCollectDataActivity;
import com.miravo.ui.sscx.WlxclActivity;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ic.AnalysisBarCode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

	private Context app;

	@Before
	public void setUp() throws Exception {
		// Shared by the db helper and by the direct DBCrud queries in the tests.
		app = RuntimeEnvironment.getApplication();
		TestSupport.useStub();
		// Rack lookups and the drug-code warehouse checks compare against this warehouse;
		// setPk_stordoc also writes it to preferences.
		Pfxx.setPk_stordoc("wh1");
		String material = "insert into mapp_bd_material (pk_material, code, name, materialbarcode, erpcode, skuid) values (?, ?, ?, ?, ?, ?)";
		// p1 is the only material with a material barcode and a skuid, which the plain-barcode
		// scan and getSKUId rely on.
		db(material, "p1", "M001", "螺丝", "69010001", "E001", "SKU-1");
		// p2 and p3 share E002, so any lookup by that erpcode finds two rows and makes the screen
		// ask for a choice.
		db(material, "p2", "M002", "螺母", "", "E002", "");
		db(material, "p3", "M003", "垫片", "", "E002", "");
	}

	/**
	 * Values are bound as parameters, so text such as 螺丝 needs no quoting.
	 */
	private void db(String sql, Object... args) {
		DBCrud.execSql(app, sql, args);
	}

	/**
	 * Adds a label config whose pk also serves as its configcode, with the given separator marker
	 * and bartype 01, and one item row per field name with xh set to its position. Only the first
	 * item has is_where Y, which is why getWhereFields returns just cinvcode for config Q9.
	 */
	private void barconfig(String pk, String marker, String... items) {
		db("insert into mapp_barconfig (pk_config, configcode, marker, bartype) values (?, ?, ?, ?)", pk, pk, marker, "01");
		for (int i = 0; i < items.length; i++) {
			db("insert into mapp_barconfig_b (pk_config, itemcode, is_where, xh) values (?, ?, ?, ?)", pk, items[i],
					i == 0 ? "Y" : "N", i);
		}
	}

	/**
	 * A non-empty separate gives a split rule; an empty one with a length and a feature position
	 * and text (tzpos such as 1-3, tz) gives a fixed-position rule. total_item is stored as text
	 * and the rule name is 规则 plus pk.
	 */
	private void rule(String pk, String separate, int items, int length, String tzpos, String tz) {
		db("insert into mapp_ext_tmrule_h (pk_tmrule, tmrule_name, tmrule_length, separate, total_item, tzpos1, tz1)"
				+ " values (?, ?, ?, ?, ?, ?, ?)", pk, "规则" + pk, length, separate, String.valueOf(items), tzpos, tz);
	}

	/** term, tm_name, rulestart, term_length, pda_field, material_matching, is_select, memo */
	private void item(String pk, Object... values) {
		// pk fills column one and the values follow in the order of the comment above; passing
		// fewer than eight leaves the trailing columns null.
		Object[] args = new Object[9];
		args[0] = pk;
		System.arraycopy(values, 0, args, 1, values.length);
		db("insert into mapp_ext_tmrule_b (pk_tmrule, term, tm_name, rulestart, term_length, pda_field,"
				+ " material_matching, is_select, memo) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", args);
	}

	/**
	 * Only create runs, not start or resume. inbound sets scanIsRKFlag to Y, which puts the screen
	 * on the inbound path used by the drug-code and serial tests.
	 */
	private static <T extends ICBaseActivity> T screen(Class<T> type, boolean inbound) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		if (inbound) {
			intent.putExtra("scanIsRKFlag", "Y");
		}
		return Robolectric.buildActivity(type, intent).create().get();
	}

	/** Enters the code in the screen's barcode field; returns what the screen shows. */
	private static String scan(ICBaseActivity screen, String code, Consumer<AlertDialog> answer) throws Exception {
		EditText field = screen.getEt_barcode();
		// The steps run through TestSupport.onLooperThread, which passes any dialog raised
		// meanwhile to answer; the tests pass null where no dialog is expected.
		return TestSupport.onLooperThread(() -> {
			field.setText(code);
			// The done action stands in for the scanner finishing a code.
			field.onEditorAction(EditorInfo.IME_ACTION_DONE);
			return ((TextView) screen.findViewById(R.id.tv_result)).getText().toString();
		}, answer);
	}

	private static String scan(ICBaseActivity screen, String code) throws Exception {
		return scan(screen, code, null);
	}

	private static Consumer<AlertDialog> pick(int index) {
		// Clicks the list entry at the zero-based index, so pick(1) takes the second entry.
		return dialog -> shadowOf(dialog).clickOnItem(index);
	}

	@Test
	public void serialNumberAfterSN() throws Exception {
		// A code ending in [@]SN counts as a serial: the text before the marker becomes both lsh
		// and serialcode.
		String shown = scan(screen(WlxclActivity.class, false), "LS20240001[@]SN");
		assertTrue(shown.contains("lsh：LS20240001"));
		assertTrue(shown.contains("serialcode：LS20240001"));
	}

	@Test
	public void labelUrlGivesItsPlainCode() throws Exception {
		// The query part after ? comes back percent-decoded as UTF-8 in the mingma field.
		String shown = scan(screen(WlxclActivity.class, false), "http://127.0.0.1/?JT%E6%B5%8B001");
		assertTrue(shown.contains("mingma：JT测001"));
	}

	@Test
	public void qrLabelFieldsAndMaterialByErpcode() throws Exception {
		// Config QR01 splits on @ into erpcode, batch and quantity, and the label names the config
		// after [@].
		barconfig("QR01", "@", "erpcode", "vbatchcode", "nnum");
		WlxclActivity screen = screen(WlxclActivity.class, false);
		// E001 matches only p1, so no chooser opens; the shown text also carries the list
		// [erpcode, cinvcode].
		String shown = scan(screen, "E001@B01@5@[@]QR01");
		assertTrue(shown.contains("物料编码：M001"));
		assertTrue(shown.contains("批次号：B01"));
		assertTrue(shown.contains("数量：5"));
		assertTrue(shown.contains("[erpcode, cinvcode]"));

		// E002 matches p2 and p3, so the 选择一个物料 dialog opens, and index 1 gives M003.
		shown = scan(screen, "E002@B02@3@[@]QR01", pick(1));
		assertEquals("选择一个物料", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(shown.contains("物料编码：M003"));
		// Cancelling the chooser leaves the barcode field empty.
		scan(screen, "E002@B03@4@[@]QR01", dialog -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
		assertEquals("", screen.getEt_barcode().getText().toString());

		// With two fields against the config's three items, the scan is refused with the 条码组成不正确
		// toast.
		scan(screen, "E002@B02@[@]QR01");
		assertEquals("条码组成不正确", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rackThenMaterialBarcodeThenSupplierMappingThenStock() throws Exception {
		// Rack R01 is stored under wh1, the warehouse chosen in setUp; the [HW] prefix makes the
		// screen show the rack name and pk.
		db("insert into mapp_bd_rack (pk_rack, code, name, pk_stordoc) values (?, ?, ?, ?)", "r1", "R01", "一号货位", "wh1");
		WlxclActivity screen = screen(WlxclActivity.class, false);
		assertEquals("货位：一号货位 (r1)", scan(screen, "[HW]R01"));

		SharedPreferenceUtil.SaveData("tenantId", "ngbitpie");
		for (String config : new String[] { "WLTXM", "PL001", "TMXS" }) {
			barconfig(config, "@", "cinvcode");
		}
		// 69010001 is found through p1's materialbarcode column.
		assertTrue(scan(screen, "69010001").contains("物料编码：M001"));

		// mapp_tmrule: for 8-character codes, 4 characters from offset 1. From XS001234 that gives
		// S001, which mapp_extbasecontrast maps to M002.
		db("insert into mapp_tmrule (ibarlength, imaterialstart, imateriallength) values (?, ?, ?)", "8", "1", "4");
		db("insert into mapp_extbasecontrast (suppliercode, nccode) values (?, ?)", "S001", "M002");
		String shown = scan(screen, "XS001234");
		assertTrue(shown.contains("条码：S001"));
		assertTrue(shown.contains("物料编码：M002"));

		// No table in this test holds the batch B01. After the scan, the mapp_datamanager row with
		// idata 112 has idatacount 1, which selectOne returns as text.
		shown = scan(screen, "LS000001");
		assertTrue(shown.contains("批次号：B01"));
		assertEquals("1", DBCrud.selectOne(app, "select idatacount from mapp_datamanager where idata = ?", "112"));
	}

	@Test
	public void separatorRuleMatchesTheMaterialAndFormatsItsFields() throws Exception {
		// Six items split on /; only the first, erpcode, has material_matching and is_select Y.
		rule("R1", "/", 6, 0, null, null);
		item("R1", 1, "物料", null, null, "erpcode", "Y", "Y", null);
		item("R1", 2, "批次", null, null, "vbatchcode", "N", "N", null);
		item("R1", 3, "生产日期", null, null, "dproducedate", "N", "N", null);
		// memo scale:2 shows the raw 1250 as 12.50.
		item("R1", 4, "数量", null, null, "nnum", "N", "N", "scale:2");
		item("R1", 5, "颜色", null, null, "vbdef1", "N", "N", null);
		item("R1", 6, "产地", null, null, "vbdef2", "N", "N", null);
		// 240105 is shown as the date 2024-01-05, and the vbdef fields show under their item names
		// 颜色 and 产地.
		String shown = scan(screen(CgrkCollectDataActivity.class, true), "E001/B2401/240105/1250/红/江苏");
		assertTrue(shown.contains("物料编码：M001"));
		assertTrue(shown.contains("dproducedate：2024-01-05"));
		assertTrue(shown.contains("数量：12.50"));
		assertTrue(shown.contains("颜色：红"));
		assertTrue(shown.contains("产地：江苏"));
	}

	@Test
	public void fixedPositionRuleChecksItsFeatureAndDateFormat() throws Exception {
		// 16-character rule whose feature is the text M at position 1-1. The items read positions
		// 1 to 4 as the material, 5 to 8 as the batch and 9 to 16 as the expiry.
		rule("R2", "", 3, 16, "1-1", "M");
		item("R2", 1, "物料", "1", "4", "cinvcode", "N", "Y", null);
		item("R2", 2, "批次", "5", "4", "vbatchcode", "N", "N", null);
		// format:ddMMyyyy reads 31122025, positions 9 to 16 of the code below, as 2025-12-31.
		item("R2", 3, "失效日期", "9", "8", "dexpirationdate", "N", "N", "format:ddMMyyyy");
		WlxclActivity screen = screen(WlxclActivity.class, false);
		String shown = scan(screen, "M001B00231122025");
		assertTrue(shown.contains("物料编码：M001"));
		assertTrue(shown.contains("dexpirationdate：2025-12-31"));

		// X at position 1 fails the feature check, so the code is reported as unrecognised.
		scan(screen, "X001B00231122025");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("条码无法识别"));

		// Feature QQ at positions 2 to 3: in ZQQM002000000000 the text QQ sits there and M002
		// fills positions 4 to 7.
		rule("R2B", "", 1, 16, "2-3", "QQ");
		item("R2B", 1, "物料", "4", "4", "cinvcode", "N", "Y", null);
		assertTrue(scan(screen, "ZQQM002000000000").contains("物料编码：M002"));
	}

	@Test
	public void severalRulesAskWhichAndTheChoiceIsRememberedOnce() throws Exception {
		// Two # rules with the same first item: R3 reads a batch second, R4 a quantity.
		for (String pk : new String[] { "R3", "R4" }) {
			rule(pk, "#", 2, 0, null, null);
			item(pk, 1, "物料", null, null, "cinvcode", "N", "Y", null);
		}
		item("R3", 2, "批次", null, null, "vbatchcode", "N", "N", null);
		item("R4", 2, "数量", null, null, "nnum", "N", "N", null);
		WlxclActivity screen = screen(WlxclActivity.class, false);
		// Both rules fit M001#77, so the 选择一条条码解析规则 chooser opens, and index 1 applies R4.
		assertTrue(scan(screen, "M001#77", pick(1)).contains("数量：77"));
		assertEquals("选择一条条码解析规则", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Choosing R3 in a direct getBarCodeMap call carries over to exactly one more scan.
		// M002#99 is read by R3 without a new dialog, since the latest dialog stays the same
		// object, and the scan after that asks again.
		HashMap<String, String> asked = TestSupport.onLooperThread(
				() -> AnalysisBarCode.getBarCodeMap(screen, "M002#88", ""), pick(0));
		assertEquals("88", asked.get("vbatchcode"));
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(scan(screen, "M002#99").contains("批次号：99"));
		assertTrue(chooser == ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(scan(screen, "M003#11", pick(1)).contains("数量：11"));
	}

	@Test
	public void skuAndSeveralMaterialsMatch() throws Exception {
		// SKU sku9 with barcode 690099 belongs to product p1.
		db("insert into mapp_bd_sku (id, code, name, barcode, productid) values (?, ?, ?, ?, ?)", "sku9", "SK9", "红色款", "690099", "p1");
		rule("R5", ",", 2, 0, null, null);
		item("R5", 1, "SKU", null, null, "skucode", "Y", "Y", null);
		item("R5", 2, "物料", null, null, "erpcode", "N", "N", null);
		WlxclActivity screen = screen(WlxclActivity.class, false);
		// The skucode item finds p1 through the SKU barcode, so M001 and skuid sku9 are shown.
		String shown = scan(screen, "690099,E001");
		assertTrue(shown.contains("物料编码：M001"));
		assertTrue(shown.contains("skuid：sku9"));

		// The items are replaced so that erpcode E002 is the matching field. The name 垫片 does not
		// narrow the two E002 rows: the 物料选择 dialog still opens and index 0 gives M002.
		db("delete from mapp_ext_tmrule_b");
		item("R5", 1, "名称", null, null, "cinvname", "N", "N", null);
		item("R5", 2, "物料", null, null, "erpcode", "Y", "Y", null);
		shown = scan(screen, "垫片,E002", pick(0));
		assertEquals("物料选择", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(shown.contains("物料编码：M002"));
	}

	@Test
	public void drugCodesOfBoxAndUnitWithTheInboundAndOutboundChecks() throws Exception {
		SharedPreferenceUtil.SaveData("tenantId", "wj6c0iwr");
		// yjmurl in mapp_scm_sysinit points at the stub's /anshi path under this tenant.
		db("insert into mapp_scm_sysinit (vfieldcode, sysevaluate) values (?, ?)", "yjmurl", TestSupport.stub().url() + "/anshi");
		// The inbound scan of the box code shows quantity 2.0, material YP01 and packQty 20.0.
		String shown = scan(screen(CgrkCollectDataActivity.class, true), "BOX0001");
		assertTrue(shown.contains("lsh：BOX0001"));
		assertTrue(shown.contains("数量：2.0"));
		assertTrue(shown.contains("物料编码：YP01"));
		assertTrue(shown.contains("packQty：20.0"));

		// On an outbound screen the unit code shows its box BOX0001 and rack r1.
		shown = scan(screen(WlxclActivity.class, false), "UNIT0001");
		assertTrue(shown.contains("xmbarcode：BOX0001"));
		assertTrue(shown.contains("pk_rack：r1"));

		// The same unit on an inbound screen is refused because it is already stored.
		scan(screen(CgrkCollectDataActivity.class, true), "UNIT0001");
		assertEquals("此条码已入库，不允许再入库", ShadowToast.getTextOfLatestToast());
		// After switching to wh2 the unit is refused for a warehouse mismatch, and UNIT0002, which
		// has no inbound record, cannot go out.
		Pfxx.setPk_stordoc("wh2");
		scan(screen(WlxclActivity.class, false), "UNIT0001");
		assertEquals("入库仓库不一致", ShadowToast.getTextOfLatestToast());
		scan(screen(WlxclActivity.class, false), "UNIT0002");
		assertEquals("查询药箱监码未获取到入库流水信息，不允许出库！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serialBarcodeIsDownloadedWithItsCustomDocNames() throws Exception {
		SharedPreferenceUtil.SaveData("tenantId", "bo2qkx1y");
		// Custom doc cd01 in QR008 supplies vbdefine1 and its display name for the serial.
		db("insert into mapp_bd_customdoc (id, name, custdocdefcode) values (?, ?, ?)", "cd01", "红色", "QR008");
		String shown = scan(screen(HomeMadeLLSMSCgrkActivity.class, true), "SN1001");
		assertTrue(shown.contains("vbdefine1：cd01"));
		assertTrue(shown.contains("vbdefine1name：红色"));
		assertTrue(shown.contains("物料编码：M002"));
		// The stub records that the LLSDOWNSERIALBAR request carried condition.isMSRKFlag Y from
		// the inbound screen.
		assertEquals("Y", TestSupport.stub().lastRequest("LLSDOWNSERIALBAR").getAsJsonObject("condition").get("isMSRKFlag").getAsString());
	}

	@Test
	public void unrecognisedBarcodeWarnsAndTheExceptionFormThrows() throws Exception {
		// With yybbCheck on, an unrecognised code also plays a voice prompt; the media info
		// provider flags any media the player asks about.
		SharedPreferenceUtil.SaveData("yybbCheck", true);
		AtomicBoolean voice = new AtomicBoolean();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			voice.set(true);
			return new ShadowMediaPlayer.MediaInfo();
		});
		WlxclActivity screen = screen(WlxclActivity.class, false);
		// The result stays empty while a toast, vibration and a tone report the failure.
		assertEquals("", scan(screen, "NOPE12345"));
		assertEquals("条码无法识别\n 条码值为：NOPE12345", ShadowToast.getTextOfLatestToast());
		assertTrue(voice.get());
		assertTrue(shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());

		try {
			// Called with true, this form throws instead of only warning, and the message starts
			// with 条码无法识别.
			AnalysisBarCode.analy_BarCodeException(screen, "NOPE67890", true, "");
			fail("throws");
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("条码无法识别"));
		}
	}

	@Test
	public void queriesOfAScanScreen() throws Exception {
		// Config Q9: five @ fields, with cinvcode as the only where field.
		barconfig("Q9", "@", "cinvcode", "billno", "billid", "lsh", "nnum");
		Activity screen = screen(WlxclActivity.class, false);
		String label = "M001@PO01@B77@LS9@3@[@]Q9";
		assertEquals("PO01", AnalysisBarCode.getBarCodeMap(screen, label, "").get("billno"));
		assertEquals("M001", AnalysisBarCode.getCinvCode(screen, label, ""));
		assertEquals("PO01", AnalysisBarCode.getVbillno(screen, label, ""));
		assertEquals("B77", AnalysisBarCode.getBillid(screen, label, ""));
		// The SKU id comes from material M001's skuid column, not from the label.
		assertEquals("SKU-1", AnalysisBarCode.getSKUId(screen, label, ""));
		assertEquals(Arrays.asList("cinvcode"), AnalysisBarCode.getWhereFields(screen, label, ""));
		assertTrue(AnalysisBarCode.getItemConfigMap(screen, label).containsKey("lsh"));
		// True here with an lsh item in the config, while isSerial is false.
		assertTrue(AnalysisBarCode.isLsh(screen, label, ""));
		assertFalse(AnalysisBarCode.isSerial(screen, label, ""));
		assertTrue(AnalysisBarCode.isOneHas(screen, label, ""));
		assertTrue(AnalysisBarCode.isHasNumField(screen, label, ""));
		// A quantity of 0 counts as no quantity field.
		assertFalse(AnalysisBarCode.isHasNumField(screen, "M001@PO01@B77@LS9@0@[@]Q9", ""));
		// A code no config or rule recognises is returned as the material code itself.
		assertEquals("UNKNOWN1", AnalysisBarCode.getCinvCode(screen, "UNKNOWN1", ""));

		// two holds both E002 rows. A one-row list returns that row without asking, an empty list
		// gives null, and two rows open a chooser where index 1 gives M003.
		List<HashMap<String, String>> two = DBCrud.select(app, "select code, name from mapp_bd_material where erpcode = ?", "E002");
		assertEquals(two.get(0), AnalysisBarCode.selectMaterialByLst(screen, two.subList(0, 1)));
		assertNull(AnalysisBarCode.selectMaterialByLst(screen, two.subList(0, 0)));
		assertEquals("M003", TestSupport.onLooperThread(() -> AnalysisBarCode.selectMaterialByLst(screen, two), pick(1)).get("code"));

		// Expected production dates for three batch codes; the digits-only 1234 gives the empty
		// string.
		assertEquals("2023-02-01", AnalysisBarCode.getDprodateBYVbat("QP01"));
		assertEquals("2022-01-01", AnalysisBarCode.getDprodateBYVbat("A2011"));
		assertEquals("", AnalysisBarCode.getDprodateBYVbat("1234"));
	}
}
