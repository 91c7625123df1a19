/*
 * Accepts only existing files named with the archive prefix and .zip suffix, so pruning finds
 * LogFileHelper's archives.
 */
package com.pelvitec.Z7.service;

import java.io.File;
import java.io.FileFilter;

class LogFileFilter implements FileFilter {

	@Override
	public boolean accept(File pathname) {
		if (!pathname.exists())
			return false;
		String name = pathname.getName();
		return name.startsWith("z7-android-logs-")
				&& name.endsWith(".zip");
	}
	
}
