/*
 * Parallel arrays: the field key at each index pairs with the string resource name at the same
 * index, so both must change together.
 */
package com.miravo.util.ic;

/** 扫码界面显示的单据信息字段及其名称（字符串资源名） */
public class ShowBillInfoUtil {

	public static String[] showFields = { "cinvcode", "cinvname", "vbatchcode", "nnum" };

	public static String[] showFieldNames = { "txt_cinvcode", "txt_cinvname", "txt_vbatchcode", "txt_nnum" };
}
