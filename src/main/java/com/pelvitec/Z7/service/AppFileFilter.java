package com.pelvitec.Z7.service;

import java.io.File;
import java.io.FileFilter;

/**
 * Selects the app's running log files (and the copied ANR traces) in its files directory: the
 * files that LogFileHelper zips. LogFileFilter selects the zips themselves.
 */
class AppFileFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		String name = file.getName();
		return name.endsWith(".log") || name.equals("traces.txt");
	}
}
