/*
 * Collects the app's log files into a timestamped zip archive, places it in the first usable log
 * directory, and prunes old archives by age and total size. compressLogs zips into a temporary
 * file in internal storage, moves it to the chosen directory, restricts its permissions with a
 * chmod process and then reinitialises the logger. Directories are tried in a fixed order: the
 * log_compress_path preference, the path given to the constructor, a z7logs folder on mounted
 * external storage, and last a logs folder in internal files. It can also capture dumpstate output
 * and copy ANR traces into the files directory.
 */
package com.pelvitec.Z7.service;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.pelvitec.Z7.common.f.CommonUtils;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogFileHelper {
    
	private Context context;
	private final String customLogPath;

	public LogFileHelper(Context context, String customLogPath) {
		this.context = context;
		this.customLogPath = customLogPath;
	}

    /**
     * The new archive is made before pruning, so it is itself subject to the size and age checks.
     */
    public void prepareLogs() {
    	createLogArchive();
    	cleanupOldLogs();
    }
    
    public String createLogArchive() {
        return compressLogs(null);
    }
    
    /**
     * Returns the archive's absolute path, or null when zipping failed; with a null destination
     * the directory search picks the location.
     */
    public String compressLogs(File outputDestination) {
        String outfile = null;
		File outdir = outputDestination;
		if (outdir == null) {
			outdir = getLogDirectory();
		}
		File archive = new File(outdir, buildLogFileName());
		try {
			zipLogsTo(archive);
			chmodFile(archive);
			// The logger is reinitialised only after a successful zip; a failed chmod does not
			// stop it.
			Z7Logger.reinit();
			outfile = archive.getAbsolutePath();
		} catch (FileNotFoundException e) {
			Z7Logger.warning("Z7LogFileHelper", "Failed to compress logs at " + outdir, e);
		}
        return outfile;
    }
    
    public void captureDumpstate() {
        Z7Logger.fine("Z7LogFileHelper", "Dumpstate Run...");
        byte[] buffer = new byte[1024];
        BufferedOutputStream bfo = null;
        Process p = null;
        try {
            // Streams the process's standard output into dumpstate.log in the files directory
            // until read returns 0 or -1; stderr is not read.
            p = Runtime.getRuntime().exec("dumpstate");
            InputStream is = p.getInputStream();
            File dumpstateFile = new File(context.getFilesDir(), "dumpstate.log");
            bfo = new BufferedOutputStream(new FileOutputStream(dumpstateFile));
            int numBytes = -1;
            while ((numBytes = is.read(buffer)) > 0) {
                bfo.write(buffer, 0, numBytes);
            }
        } catch (Exception e) {
            Z7Logger.severe("Z7LogFileHelper", "Failed to get dumpstate: "+e, e);
        } finally {
            try {
                if (bfo != null) bfo.close();
            } catch (IOException e) {
            }
            if (p != null) p.destroy();
            Z7Logger.fine("Z7LogFileHelper", "Dumpstate Done!!!");
        }
    }
    
    public void copyAnrTraces() {
        File f = new File("/data/anr/traces.txt");
        File t = new File(context.getFilesDir(), f.getName());
        try {
            CommonUtils.copyFile(f, t);
        } catch (IOException e) {
            Z7Logger.severe("Z7LogFileHelper", "Failed to copy traces.txt: "+e, e);
        }
    }
    
    public void cleanupOldLogs() {
		// The custom, configured and external locations keep 5 days or 15 MB of archives, internal
		// storage 3 days or 5 MB.
		pruneLogs(getCustomLogDirectory(), 5, 15 * 1024 * 1024);
		pruneLogs(getConfiguredLogDirectory(), 5, 15 * 1024 * 1024);
		pruneLogs(getExternalLogDirectory(), 5, 15 * 1024 * 1024);
		pruneLogs(getInternalLogDirectory(), 3, 5 * 1024 * 1024);
	}
    
    public File[] listLogFiles() {
        // Uses the same filter as zipLogsTo, so it lists the files that go into an archive.
        return context.getFilesDir().listFiles(new AppFileFilter());
    }
    
    private void pruneLogs(File dir, int days, long maxSize) {
    	if (dir != null) {
    		List<File> logs = listZipLogs(dir);
			
			// Which files get deleted depends on this comparator's order, since size is added up
			// from the first file onward.
			Collections.sort(logs, new ErrorDismissListener(this));
			
			// Calculate oldest allowed time
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, -days);
			long oldestAllowed = c.getTimeInMillis();
			
			long totalSize = 0;
			for (File log : logs) {
				long logsize = log.length();
				// The first file is never removed for size, only for age. With a 15 MB cap and
				// files of 10, 4 and 3 MB in order: 10 is kept at total 0, 4 is kept at 14 MB, and
				// 3 is deleted at 17 MB.
				if (totalSize > 0 && (totalSize + logsize) > maxSize || log.lastModified() < oldestAllowed) {
					Z7Logger.info("Z7LogFileHelper", "Removing log file " + log + " (" + new Date(log.lastModified()) + ")");
					log.delete();
				}
				// Sizes of deleted files still count toward the total, so later files are compared
				// against it too.
				totalSize += logsize;
			}
		}
	}

	private List<File> listZipLogs(File dir) {
		List<File> logs = new ArrayList<File>();
		// A missing, unreadable or non-directory path gives an empty list, so pruning does
		// nothing.
		if (dir.exists() && dir.canRead() && dir.isDirectory()) {
			File[] zips = dir.listFiles(new LogFileFilter());
			if (zips != null) {
				for (File zip : zips) {
					logs.add(zip);
				}
			}
		}
		return logs;
	}
    
    private void ensureDirectory(File dir) {
        dir.mkdirs();
        // chmod runs even if mkdirs failed, and its result is ignored.
        chmodFile(dir);
    }
    
	private void zipLogsTo(File archive) throws FileNotFoundException {
		// The zip is built in a temporary internal file and moved only after it has been closed
		// without error.
		File tmpFile = context.getFileStreamPath("logs_temp.zip");
		ZipOutputStream zos = null;
		boolean failed = false;
		try {
			zos = new ZipOutputStream(new FileOutputStream(tmpFile));
			File[] logs = context.getFilesDir().listFiles(new AppFileFilter());
			// With no listing the method returns, and the finally block still closes the empty zip
			// and moves it into place.
			if (logs == null) return;
			for (File log : logs) {
				addFileToZip(zos, log);
			}
		} catch (IOException e) {
			Z7Logger.warning("Z7LogFileHelper", "Failed to compress logs to " + archive, e);
			failed = true;
			FileNotFoundException fnfe = new FileNotFoundException("Failed to compress logs to " + archive);
			fnfe.initCause(e);
			throw fnfe;
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException ex) {
					Z7Logger.fine("Z7LogFileHelper", "Failed to close output");
				}
				// After an IOException the temporary file stays where it is, and the caller
				// receives a FileNotFoundException that wraps the cause.
				if (!failed) {
					try {
						CommonUtils.moveFile(tmpFile, archive);
					} catch (IOException e) {
						Z7Logger.info("Z7LogFileHelper", "failed to move, keeping in internal");
						// If the move fails, the temp zip is renamed to a timestamped archive name
						// inside the internal files directory.
						tmpFile.renameTo(context.getFileStreamPath(buildLogFileName()));
					}
				}
			}
		}
	}

    private void addFileToZip(ZipOutputStream zos, File f) throws IOException {
        
        InputStream is = null;
        try {
            zos.putNextEntry(new ZipEntry(f.getName()));
            is = new FileInputStream(f);
            byte buffer[] = new byte[100 * 1024];
            int count;
            while ((count = is.read(buffer)) > 0) {
                zos.write(buffer, 0, count);
            }
        } catch (FileNotFoundException e) {
            // An unreadable file still leaves an empty entry, because the finally block closes the
            // entry already opened.
            Z7Logger.warning("Z7LogFileHelper", "Could not open file "+f+" for reading");
        } finally {
            zos.closeEntry();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Z7Logger.warning("Z7LogFileHelper", "Failed to close fileinputstream", e);
                }
            }
        }
    }
    
    private String buildLogFileName() {
        // kk is the 1-24 hour field of Android's DateFormat; the prefix and .zip suffix match
        // LogFileFilter.
        return "z7-android-logs-" + DateFormat.format("yyyy-MM-dd_kk-mm-ss", System.currentTimeMillis()) + ".zip";
    }

    private boolean chmodFile(File f) {
        // Directories get 700 and files 600; returns true only for exit status 0, and false on any
        // caught exception.
        String cmd = "chmod " + ( f.isDirectory() ?  "700" : "600") + " " + f.getAbsolutePath();
        Process p = null;
        try {
            Z7Logger.finest("Z7LogFileHelper", "Executing " + cmd);
            p = Runtime.getRuntime().exec(cmd);
            int status = p.waitFor();
            Z7Logger.finest("Z7LogFileHelper", "...execution finished: "+status);
            return status == 0;
        } catch (IOException e) {
            Z7Logger.warning("Z7LogFileHelper", "Failure at executing " + cmd, e);
        } catch (SecurityException e) {
            Z7Logger.warning("Z7LogFileHelper", "No permission to execute " + cmd, e);
        } catch (InterruptedException e) {
            Z7Logger.fine("Z7LogFileHelper", "Interrupted " + cmd);
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        return false;
    }
    
    private File getLogDirectory() {
        return findLogDirectory();
    }

	private File findLogDirectory() {
		// Each candidate is kept only if usable and is then created and chmodded; the internal
		// directory is used without that check.
		File target = getCustomLogDirectory();
		if (target != null && isUsableDirectory(target)) {
			ensureDirectory(target);
		} else {
			target = null;
		}
		if (target == null) {
			target = getConfiguredLogDirectory();
			if (target != null && isUsableDirectory(target)) {
				ensureDirectory(target);
			} else {
				target = null;
			}
		}
		if (target == null ) {
			target = getExternalLogDirectory();
			if (target != null && isUsableDirectory(target)) {
				ensureDirectory(target);
			} else {
				target = null;
			}
		}
		if (target == null) {
			target = getInternalLogDirectory();
			ensureDirectory(target);
		}
		return target;
	}

	private boolean isUsableDirectory(File dir) {
		// Usable means either a path that does not yet exist under a writable parent, or an
		// existing writable directory.
		return !dir.exists() && dir.getParentFile() != null && dir.getParentFile().canWrite()
			|| (dir.isDirectory() && dir.canWrite());
	}

	private File getCustomLogDirectory() {
		String customPath = PreferencesFactory.getGlobalPreferences(context).getString("log_compress_path", "");
		return !TextUtils.isEmpty(customPath) ? new File(customPath) : null;
	}
	
	private File getConfiguredLogDirectory() {
		return !TextUtils.isEmpty(customLogPath) ? new File(customLogPath) : null;
	}

	private File getExternalLogDirectory() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) 
			? new File(Environment.getExternalStorageDirectory(), "z7logs") : null;
	}

	private File getInternalLogDirectory() {
		return new File(context.getFilesDir(), "logs");
	}

}
