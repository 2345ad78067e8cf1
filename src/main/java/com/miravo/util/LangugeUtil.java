/*
 * Picks the server language code from Pfxx.langcode when it is not blank, otherwise from the
 * device locale.
 */
package com.miravo.util;

import com.miravo.application.MappApplication;

import java.util.Locale;

public class LangugeUtil {

	/** 服务端的语种：zh_CN、zh_TW 或 en_US */
	public static String getLanguage() {
		Locale locale = MappApplication.getContext().getResources().getConfiguration().locale;
		String lang = ValueFormat.isNull(Pfxx.langcode) ? locale.getLanguage() : Pfxx.langcode;
		if ("en".equals(lang)) {
			return "en_US";
		}
		// Reached only for non-English; the Traditional Chinese check always reads the device
		// locale, even when Pfxx.langcode supplied the language, and anything else falls to zh_CN.
		if ("TW".equals(locale.getCountry()) || locale.toLanguageTag().contains("Hant")) {
			return "zh_TW";
		}
		return "zh_CN";
	}
}
