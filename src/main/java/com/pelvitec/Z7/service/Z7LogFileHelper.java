/*
 * Bundles the app's running log files (".log" files and traces.txt in the files directory) into a
 * timestamped zip, and prunes old zips by age and total size. The zip goes to the first usable
 * folder among a preference path, a branded path, external storage and internal storage. Files and
 * folders are restricted to the owner with chmod. rollLogs compresses, then cleans up. dumpState
 * and copyTracesTxt put extra files into the files directory, where the next compression picks
 * them up.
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
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Z7LogFileHelper {

    public static final String TAG = "Z7LogFileHelper";
    
    /**
     * Per-folder cap of 15 MiB (15,728,640 bytes) of zips on the preference, branded and external
     * folders; internal storage uses the smaller 5 MiB cap below.
     */
    public static final long MAX_TOTAL_SIZE_EXTERNAL = 15 * 1024 * 1024;
    
    public static final long MAX_TOTAL_SIZE_INTERNAL = 5 * 1024 * 1024;

    public static final int MAX_KEEP_DAYS_EXTERNAL = 5;

    public static final int MAX_KEEP_DAYS_INTERNAL = 3;

    /**
     * Accepts only existing files shaped like names from getLogZipName, so cleanup and listing
     * never touch other files in a shared folder.
     */
    private static class CompressedLogfileFilter implements java.io.FileFilter {
        public boolean accept(File pathname) {
            if (!pathname.exists()) {
                return false;
            }

            String name = pathname.getName();
            return (name.startsWith(COMPRESSED_LOG_PREFIX)
                    && name.endsWith(COMPRESSED_LOG_POSTFIX));
        }
    }
    
    /**
     * Matches the files to be zipped, including dumpstate.log and the copied traces.txt;
     * logs_temp.zip does not match, so the temporary archive never includes itself.
     */
    private static class RunningLogfileFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            String name = file.getName();
            return name.endsWith(".log") || name.equals("traces.txt");
        }
    }

    private static final String COMPRESSED_LOG_PREFIX = "z7-android-logs-";

    private static final String COMPRESSED_LOG_POSTFIX = ".zip";

    /**
     * Second resolution: two compressions within the same second produce the same zip name.
     */
    private static final String COMPRESSED_LOG_DATEFORMAT = "yyyy-MM-dd_kk-mm-ss";

    /**
     * May be null or empty, in which case the branded folder is skipped everywhere.
     */
    private final String m_brandedLogDir;
    
    private Context mContext;
    
    public Z7LogFileHelper(Context context, String brandedLogDir){
        mContext = context;
        m_brandedLogDir = brandedLogDir;
    }
    
    /**
     * Compressing first means the new zip is the newest file during cleanup, so it sorts first and
     * survives the size check.
     */
    public void rollLogs() {
        compressLogs();
        cleanupOldLogs();
    }
    
    public String compressLogs() {
        return compressLogs(null);
    }
    
    /**
     * Returns the zip's absolute path, or null when no zip ended up in the chosen folder or
     * opening failed; a null argument picks the folder through getOrCreateLogsDir.
     */
    public String compressLogs(File logsDir) {
        if (logsDir == null) {
            logsDir = getLogsDir();
        }

        File compressedLogs = new File(logsDir, getLogZipName());
        try {
            // When writing, outputFile may do moves, so we don't write directly to it
            compressLogsInternal(compressedLogs);
            // The zip can be missing here when writing failed or the move fell back to internal
            // storage. When no running logs could be listed, the finally block still moves an
            // empty archive, so a zip exists.
            if (!compressedLogs.exists()) {
                return null;
            }

            // Do this at the end, so that we can issue owner-only permits on the file
            makeOwnerOnly(compressedLogs);

            Z7Logger.resetHandler();

            return compressedLogs.getAbsolutePath();
        } catch (FileNotFoundException e) {
            Z7Logger.w(TAG, "Failed to compress logs at " + logsDir, e);
            return null;
        }
    }
    
    /**
     * Runs the "dumpstate" command and copies its standard output into files/dumpstate.log in 1
     * KiB chunks until read returns 0 or -1. Errors are only logged, and the stream is closed and
     * the process destroyed in every case.
     */
    public void dumpState() {
        Z7Logger.d(TAG, "Dumpstate Run...");

        Process proc = null;
        InputStream in = null;
        BufferedOutputStream out = null;
        byte[] buf = new byte[1024];
        int len ;

        try {
            proc = Runtime.getRuntime().exec("dumpstate");
            in = proc.getInputStream();
            File f = new File(mContext.getFilesDir(), "dumpstate.log");
            out = new BufferedOutputStream(new FileOutputStream(f));
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
                Z7Logger.e(TAG, "Failed to get dumpstate: " + e, e);
        } finally {
            try{if (out != null) {out.close();} } catch(IOException e){}
            if (proc != null) {proc.destroy();}
            Z7Logger.d(TAG,"Dumpstate Done!!!");
        }

    }

    /**
     * Copies the system ANR traces file into the files directory under the same name, so the
     * running-log filter includes it; a copy failure is only logged.
     */
    public void copyTracesTxt() {
        File orig = new File("/data/anr/traces.txt");
        File dest = new File(mContext.getFilesDir(), orig.getName());
        try {
            CommonUtils.copyFile(orig, dest);
        } catch (IOException e) {
            Z7Logger.e(TAG, "Failed to copy traces.txt: " + e, e);
        }
    }
    
    /**
     * Null folders return at once in clearLogs; internal storage keeps zips for 3 days and 5 MiB,
     * the others for 5 days and 15 MiB.
     */
    public void cleanupOldLogs() {
        clearLogs(getSetLogsDir(), MAX_KEEP_DAYS_EXTERNAL, MAX_TOTAL_SIZE_EXTERNAL);
        clearLogs(getBrandedLogsDir(), MAX_KEEP_DAYS_EXTERNAL, MAX_TOTAL_SIZE_EXTERNAL);
        clearLogs(getExternalLogsDir(), MAX_KEEP_DAYS_EXTERNAL, MAX_TOTAL_SIZE_EXTERNAL);
        clearLogs(getInternalLogsDir(), MAX_KEEP_DAYS_INTERNAL, MAX_TOTAL_SIZE_INTERNAL);
    }

    /**
     * Lists per folder and concatenates, so if two getters resolve to the same path its zips
     * appear twice.
     */
    public List<File> getCompressedLogFiles() {
        List<File> files = new ArrayList<File>();

        files.addAll(getCompressedLogFiles(getBrandedLogsDir()));
        files.addAll(getCompressedLogFiles(getExternalLogsDir()));
        files.addAll(getCompressedLogFiles(getSetLogsDir()));
        files.addAll(getCompressedLogFiles(getInternalLogsDir()));
        
        return files;
    }

    /**
     * File.listFiles returns null when the files directory cannot be listed, so callers must
     * handle null.
     */
    public File[] getLogFiles() {
        return mContext.getFilesDir().listFiles(new RunningLogfileFilter());
    }
    
    public File getLogFile(String fileName){
        return mContext.getFileStreamPath(fileName);
    }

    /**
     * Walks zips newest first and deletes one when it is older than the cutoff, or when adding it
     * would push the running total past maxTotalSize. Example with a 5 MiB cap and zips of 3, 2
     * and 1 MiB: 3 is kept (total 0), then 3+2=5 is not over and is kept, then 5+1 exceeds the cap
     * and the last is deleted.
     */
    private void clearLogs(File folder, int maxKeepDays, long maxTotalSize) {
        if (folder == null) {
            return;
        }

        long totalSize = 0;

        List<File> files = getCompressedLogFiles(folder);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {

                // Comparing file2 to file1 gives descending lastModified order, newest first.
                return new Long(file2.lastModified()).compareTo(new Long(file1
                        .lastModified()));
            }
        });

        // The cutoff is now minus maxKeepDays calendar days, in the default time zone.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -maxKeepDays);

        long timeStamp = c.getTimeInMillis();

        for (File file : files) {

            final long fileLen = file.length();

            // The totalSize > 0 guard means the first, newest zip is never deleted for size alone,
            // even if it is larger than the cap; && binds tighter than ||.
            if (totalSize > 0 && totalSize + fileLen > maxTotalSize
                    || file.lastModified() < timeStamp) {
                Z7Logger.i(TAG, "Removing log file " + file + " ("
                        + new Date(file.lastModified()) + ")");
                file.delete();
            }
            // Sizes of deleted files still count, so once the cap is passed every older zip is
            // deleted too.
            totalSize += fileLen;
        }

    }

    private List<File> getCompressedLogFiles(File logfolder) {
        List<File> files = new ArrayList<File>();
        // A null, missing, unreadable or non-directory folder yields an empty list rather than
        // null.
        if (logfolder != null && logfolder.exists() && logfolder.canRead() && logfolder.isDirectory()) {
            File[] compressedFiles = logfolder.listFiles(new CompressedLogfileFilter());
            if (compressedFiles != null) {
                for (File compressedFile : compressedFiles) {
                    files.add(compressedFile);
                }
            }
        }
        return files;
    }

    /**
     * Moves compressed zips from one folder into another, creating the target owner-only when
     * usable; each file that fails to move is logged and skipped.
     */
    private void moveLogFiles(File from, File to) {
        if (to != null && from != null) { // Could be null if called with getExternalStorageDir when nor mounted, etc.
            if (usableAsWritableFolder(to)) {
                mkdirsAndGrantPermsissions(to);
    
                File[] files = from.listFiles(new CompressedLogfileFilter());
                if (files != null) {
                    for (File f : files) {
                        try {
                            CommonUtils.moveFile(f, new File(to, f.getName()));
                        } catch (IOException e) {
                            Z7Logger.w(TAG, "Failed to move file " + f + " to " + to);
                        }
                    }
                }
            } else {
                Z7Logger.d(TAG, "Could not move log files to " + to + "; not writable directory");
            }
        }
    }
    
    /**
     * The mkdirs result is ignored; chmod 700 is applied whether or not the folder already
     * existed.
     */
    private void mkdirsAndGrantPermsissions(File f) {
        f.mkdirs();
        makeOwnerOnly(f);
    }

    /**
     * Builds the archive as logs_temp.zip in the files directory and moves it to outputFile only
     * after a clean close. On an IOException while zipping, the temp file is left in place and not
     * moved. If the move fails, the temp file is renamed in the files directory to a freshly
     * computed zip name.
     */
    private void compressLogsInternal(File outputFile) throws FileNotFoundException {
        ZipOutputStream output = null;
        File logsZip = mContext.getFileStreamPath("logs_temp.zip");
        boolean failed = false;
        
        try {
            // A FileNotFoundException here is an IOException, so it lands in the catch below with
            // output still null, and nothing is moved.
            output = new ZipOutputStream(new FileOutputStream(logsZip));

            File[] logFiles = mContext.getFilesDir().listFiles(new RunningLogfileFilter());
            if (logFiles == null) {
                return;
            }
            
            for (File f : logFiles) {
                addFileToZip(output, f);
            }

        } catch (IOException e) {
            Z7Logger.w(TAG, "Failed to compress logs to " + outputFile, e);
            failed = true;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Z7Logger.d(TAG, "Failed to close output");
                }
                
                if (!failed) {
                    try {
                        CommonUtils.moveFile(logsZip, outputFile);
                    }catch(IOException e) {
                        Z7Logger.i(TAG, "failed to move, keeping in internal");
                        // The name is computed again, so it can differ from outputFile's by a
                        // second.
                        logsZip.renameTo(mContext.getFileStreamPath(getLogZipName()));
                    }
                }
            }
        }
    }

    /**
     * Entries are named by file name only. A file that cannot be opened is logged and leaves an
     * empty entry, while other IOExceptions propagate and mark the whole compression failed.
     */
    private void addFileToZip(ZipOutputStream output, File f) throws IOException {
        FileInputStream input = null;

        try {
            output.putNextEntry(new ZipEntry(f.getName()));
            input = new FileInputStream(f);
            byte[] buffer = new byte[102400];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (FileNotFoundException e) {
            Z7Logger.w(TAG, "Could not open file " + f + " for reading");
        } finally {
            output.closeEntry();

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Z7Logger.w(TAG, "Failed to close fileinputstream", e);
                }
            }

        }
    }

    private String getLogZipName() {
        return COMPRESSED_LOG_PREFIX
                + DateFormat.format(COMPRESSED_LOG_DATEFORMAT, System
                        .currentTimeMillis()) + COMPRESSED_LOG_POSTFIX;
    }

    /**
     * Runs chmod 700 for a folder or 600 for a file and returns true only for exit code 0; IO,
     * security and interrupt failures are logged and return false.
     */
    private boolean makeOwnerOnly(File f) {
        String executable = "chmod " + (f.isDirectory() ? "700" : "600") + " "
                + f.getAbsolutePath();

        Process p = null;
        try {
            Z7Logger.v(TAG, "Executing " + executable);
            p = Runtime.getRuntime().exec(executable);
            int result = p.waitFor();
            Z7Logger.v(TAG, "...execution finished: " + result);
            return result == 0;
        } catch (IOException e) {
            Z7Logger.w(TAG, "Failure at executing " + executable, e);
        } catch (SecurityException e) {
            Z7Logger.w(TAG, "No permission to execute " + executable, e);
        } catch (InterruptedException e) {
            Z7Logger.d(TAG, "Interrupted " + executable);
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        return false;
    }

    private File getLogsDir() {
        File dir = getOrCreateLogsDir();

        return dir;
    }

    /**
     * Tries the preference path, branded path and external "z7logs" folder in order, taking the
     * first that passes usableAsWritableFolder. Otherwise it falls back to files/logs without any
     * writability check.
     */
    private File getOrCreateLogsDir() {
        File logsDir = getSetLogsDir();
        if (logsDir != null && usableAsWritableFolder(logsDir)) {
            mkdirsAndGrantPermsissions(logsDir);
            return logsDir;
        }

        logsDir = getBrandedLogsDir();
        if (logsDir != null && usableAsWritableFolder(logsDir)) {
            mkdirsAndGrantPermsissions(logsDir);
            return logsDir;
        }

        logsDir = getExternalLogsDir();
        if (logsDir != null && usableAsWritableFolder(logsDir)) {
            mkdirsAndGrantPermsissions(logsDir);
            return logsDir;
        }
        
        logsDir = getInternalLogsDir();
        mkdirsAndGrantPermsissions(logsDir);
        return logsDir;
    }
    
    /**
     * Usable either when missing but its parent is writable, so mkdirs can create it, or when it
     * is an existing writable directory. A regular file at that path passes neither test.
     */
    private boolean usableAsWritableFolder(File logsDir) {
        return (!logsDir.exists() && logsDir.getParentFile() != null && logsDir.getParentFile().canWrite()) 
                    || (logsDir.isDirectory() && logsDir.canWrite());
    }

    /**
     * Reads "log_compress_path" from global preferences; an empty value means no configured
     * folder.
     */
    private File getSetLogsDir() {
        String path = PreferencesFactory.getGlobalPreferences(mContext).
                getString("log_compress_path", "");
        return (!TextUtils.isEmpty(path)) ? new File(path) : null;
    }

    private File getBrandedLogsDir() {
        return (!TextUtils.isEmpty(m_brandedLogDir)) ? new File(m_brandedLogDir) : null;
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so read-only or removed storage gives null.
     */
    private File getExternalLogsDir() {
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return externalStorageAvailable ? new File(Environment.getExternalStorageDirectory(), "z7logs") : null;
    }

    private File getInternalLogsDir() {
        return new File(mContext.getFilesDir(), "logs");
    }

}
