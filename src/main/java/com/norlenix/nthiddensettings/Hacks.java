/*
 * Scans the PATH folders in order for a regular file named su and reports whether one turns up.
 */
package com.norlenix.nthiddensettings;

import java.io.File;

public class Hacks {
	/**
	 * True when a file named su stands in a folder of PATH, so that Runtime.exec("su") finds it; on
	 * the device that is /system/bin/su.
	 */
	public static boolean hasRoot() {
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			if (new File(dir, "su").isFile()) {
				return true;
			}
		}
		return false;
	}
}
