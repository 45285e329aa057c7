package com.solbelor.sidekick.model;

import android.graphics.Bitmap;

import com.parse.ParseException;
import com.parse.ParseFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Builds unsaved ParseFiles; the caller saves them.
 */
public class FileModel {

	/**
	 * The bitmap compressed now, as PNG when the name ends in ".png" and JPEG otherwise, so the
	 * bitmap may be recycled afterwards.
	 */
	public static ParseFile createParseFile(String name, Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Bitmap.CompressFormat format = name.toLowerCase(Locale.ENGLISH).endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		bitmap.compress(format, 90, stream);
		return newParseFile(name, stream.toByteArray());
	}

	/**
	 * The bytes of the file at path; null when it cannot be read.
	 */
	public static ParseFile createParseFile(String name, String path) {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return newParseFile(name, data);
	}

	/**
	 * The callers show a new file through getData() before it is saved (RectImageView), and this
	 * Parse SDK's getData() reads only from the server or its cache: until the file has a URL it
	 * answers with its own bytes.
	 */
	private static ParseFile newParseFile(String name, final byte[] data) {
		return new ParseFile(name, data) {
			@Override
			public byte[] getData() throws ParseException {
				return getUrl() == null ? data : super.getData();
			}
		};
	}
}
