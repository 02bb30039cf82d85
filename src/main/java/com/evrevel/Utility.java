package com.evrevel;

import java.io.File;
import java.io.FilenameFilter;

public class Utility {
	final static String TAG = "Utility";

	// ---------------------------------------------------------------------
	// getDirectories
	// Returns a list of directories that are in parent directory
	// ---------------------------------------------------------------------
	final static String emptyStringArray[] = { };
	/**
	 * Returns names, not paths, of the subdirectories of root. File.list gives null when root is
	 * not a readable directory. A shared empty array is returned instead, so callers never get
	 * null.
	 */
	static public String[] getDirectories(final File root) {
		String[] output = root.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Create object and use it.
					File f = new File(dir, name);
					if (f.isDirectory()) {
						return true;
					}
					return false;
				}
			});

		if (output == null) {
			output = emptyStringArray;
		}
		return output;
	}

	// ---------------------------------------------------------------------
	// getFiles
	// Return a list of files that are passed extension mask
	// ---------------------------------------------------------------------
	static public String[] getFiles(final File root, final String extension) {
		String[] output = root.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Create object and use it.
					if ((name.endsWith(extension))) {
						File f = new File(dir, name);
						if (f.isFile()) {
							return true;
						}
					}
					return false;
			}
		});

		if (output == null) {
			output = emptyStringArray;
		}
		return output;
	}
}
