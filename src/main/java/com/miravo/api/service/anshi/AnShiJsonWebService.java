package com.miravo.api.service.anshi;

import android.content.Context;

import com.miravo.api.service.JsonWebService;

import java.io.IOException;

/**
 * The drug-code service: the request goes as it is to the address of setting yjmurl.
 */
public class AnShiJsonWebService {

	private final JsonWebService service;

	public AnShiJsonWebService(Context context, boolean loading) {
		service = new JsonWebService(context, loading);
	}

	public String doService(String url, String json) throws IOException {
		return service.getShenTongWaybill(json, url);
	}
}
