/*
 * Sends one JSON POST on its own thread and keeps either the response or the failure for the
 * caller. The caller reads them after joining the thread, or when the optional handler gets its
 * message. A class-wide counter tracks how many of these threads are between start and the end of
 * run. Subclasses change only how the body is turned into the result, through readResult.
 */
package com.miravo.api.service;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a request's JSON and keeps the answer, or the failure, for the caller that joins it.
 */
public class JsonServiceThread extends Thread {

	/**
	 * Guarded by the class lock through the two synchronized static methods. It is raised in start
	 * and lowered in run's finally.
	 */
	private static int running = 0;

	protected final String path;
	protected final String info;
	protected final Context context;
	private final Handler handler;
	private String result;
	private Exception exception;

	public JsonServiceThread(String path, String info, Context context) {
		this(path, info, null, context);
	}

	public JsonServiceThread(String path, String info, Handler handler, Context context) {
		this.path = path;
		this.info = info;
		this.handler = handler;
		this.context = context;
	}

	public static synchronized boolean hasThreadRunning() {
		return running > 0;
	}

	private static synchronized void count(int change) {
		running += change;
	}

	@Override
	public synchronized void start() {
		// Counted before the thread starts, so hasThreadRunning is already true when start
		// returns.
		count(1);
		super.start();
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(info.getBytes(StandardCharsets.UTF_8));
			}
			int code = conn.getResponseCode();
			// Any status but 200 becomes an IOException such as "HTTP 500 Internal Server Error",
			// stored like any other failure.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
			}
			try (InputStream in = conn.getInputStream()) {
				result = readResult(in);
			}
		} catch (Exception e) {
			exception = e;
		} finally {
			// Done in finally so the counter drops and the handler hears back on success and
			// failure alike. The message is sent only after result or exception has been set.
			count(-1);
			if (handler != null) {
				handler.sendEmptyMessage(0);
			}
		}
	}

	/** 响应体为结果 */
	protected String readResult(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	public String getResult() {
		return result;
	}

	public Exception getException() {
		return exception;
	}
}
