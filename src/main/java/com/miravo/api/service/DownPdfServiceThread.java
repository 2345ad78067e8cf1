/*
 * Stores the response body of a JSON POST as a PDF file in the app's private storage instead of as
 * text. The file's absolute path becomes the thread's result.
 */
package com.miravo.api.service;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Saves the PDF the server answers in the app's files; the result is that file's path.
 */
public class DownPdfServiceThread extends JsonServiceThread {

	public DownPdfServiceThread(String path, String info, Context context) {
		super(path, info, context);
	}

	public DownPdfServiceThread(String path, String info, Handler handler, Context context) {
		super(path, info, handler, context);
	}

	@Override
	protected String readResult(InputStream in) throws IOException {
		File dir = new File(context.getFilesDir(), "pdf");
		dir.mkdirs();
		// createTempFile gives each download a unique name and already creates the empty file,
		// which is why the copy below must replace an existing file instead of failing.
		File pdf = File.createTempFile("down", ".pdf", dir);
		Files.copy(in, pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return pdf.getAbsolutePath();
	}
}
