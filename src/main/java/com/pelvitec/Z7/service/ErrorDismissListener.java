package com.pelvitec.Z7.service;

import java.io.File;
import java.util.Comparator;

/**
 * Orders log archives newest first, so that pruneLogs keeps the newest within the size limit.
 */
class ErrorDismissListener implements Comparator<File> {

	final LogFileHelper helper;

	ErrorDismissListener(LogFileHelper helper) {
		this.helper = helper;
	}

	@Override
	public int compare(File file1, File file2) {
		return Long.valueOf(file2.lastModified()).compareTo(Long.valueOf(file1.lastModified()));
	}
}
