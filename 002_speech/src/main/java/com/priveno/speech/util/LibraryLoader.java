/*
 * Loads the speech native library, trying a primary library name first and a second name only when
 * the first cannot be linked.
 */
package com.priveno.speech.util;

import android.content.Context;
import android.util.Log;

public class LibraryLoader {
	private static final String TAG = "LibraryLoader";

	public static boolean initializeLibrary(Context context) {
		String libName = "priveno-apklib";
		String preLoadLibname = "Daumdialoid-apklib";

		try {
			System.loadLibrary(libName);
			Log.d(TAG, "initializeLibrary() - libName:" + libName);
		} catch (java.lang.UnsatisfiedLinkError ex1) {
			// Fall back to the alternate library name
			try {
				System.loadLibrary(preLoadLibname);
				Log.d(TAG, "initializeLibrary() - preLoadLibname:"
						+ preLoadLibname);
			} catch (java.lang.UnsatisfiedLinkError e) {
				// Neither library could be linked, so the caller gets false instead of the error.
				return false;
			}
		}
		return true;
	}
}
