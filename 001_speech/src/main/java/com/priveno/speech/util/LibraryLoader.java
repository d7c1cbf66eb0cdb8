/*
 * Loads a native library once per process, trying a primary name and then a fallback name, and
 * records success in a static flag so later calls return at once.
 */
package com.priveno.speech.util;

import android.util.Log;

public class LibraryLoader {
	private static final String TAG = "LibraryLoader";
	/**
	 * Becomes true only after one of the two loads succeeds.
	 */
	private static boolean isLoaded = false;
	
	public static boolean isLoaded() {
		return isLoaded;
	}
	
	public static boolean initializeLibrary() {
		
		if(isLoaded) {
			return true;
		}
		
		String libName = "priveno-apklib";
		String preLoadLibname = "Daumdialoid-apklib";
		
		try {
			
			System.loadLibrary(libName);
		
			Log.d(TAG, "initializeLibrary() - libName:"+libName);
			isLoaded = true;
			return true;
		}
		catch (UnsatisfiedLinkError ex1) {
			// Fall back to the alternative library name
			try {
				System.loadLibrary(preLoadLibname);
			
				Log.d(TAG, "initializeLibrary() - preLoadLibname:"+preLoadLibname);
				isLoaded = true;
				return true;
			}
			catch (UnsatisfiedLinkError ex2) {
			}
		}
		
		// Reached only when both names fail; the flag stays false, so a later call retries both.
		return false;
	}
	
}
