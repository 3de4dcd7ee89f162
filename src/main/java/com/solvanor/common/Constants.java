package com.solvanor.common;

import android.os.Environment;

public class Constants {

	/** The books folder on external storage, ending in '/'. */
	public static String getSdBookPath() {
		// Read on every call, so it follows the current external storage root.
		return Environment.getExternalStorageDirectory().getPath() + "/mybook66/books/";
	}
}
