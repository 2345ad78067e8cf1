/*
 * Callbacks a barcode parser uses to report a parsed material, a rack, or a failed scan.
 */
package com.miravo.ui.inter;

import java.util.HashMap;
import java.util.List;

/** 条码解析后的回调 */
public interface IAfterBarCode {

	void afterMaterial(HashMap<String, String> barCodeMap, List<String> whereFields, String barcode);

	void afterRack(String pk_rack, String name);

	void playWarningSoundAndVibrate();
}
