// Stand-in for JACOB and Outlook: names the native library the build makes from stubs/outlook/jacob-standin.c.
package com.jacob.com;

public final class LibraryLoader {

	public static String getPreferredDLLName() {
		return "jacob-standin";
	}
}
