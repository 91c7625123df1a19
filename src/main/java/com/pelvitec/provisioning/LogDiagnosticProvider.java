/*
 * Serves the device's diagnostic log files to a server through the chunked-transfer interface.
 * downloadInfo answers metadata queries, and downloadChunk returns byte ranges of one file. Both
 * entry points read the operation code from field 0 of the FeedEntry cookie. Both refuse work
 * while the device is data roaming or while the account preference checkbox_allow_log_download is
 * false, which is also its value when unset. Listing goes through LogFileHelper for the configured
 * directory, and isLogFileName checks every requested name against that listing before the file is
 * looked up. Results go back through one-element out arrays supplied by the caller.
 */
package com.pelvitec.provisioning;

import com.pelvitec.Z7.service.LogFileHelper;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.token.Result;
import com.pelvitec.transfer.ChunkOperations;
import com.pelvitec.util.FeedEntry;
import android.content.Context;

import com.pelvitec.Z7.common.network.NetworkUtils;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implementation of the DataProvider for the ZClient diagnostic service.
 * Relays relevant information from the log file to the server.
 */
public class LogDiagnosticProvider implements ChunkOperations {

    /**
     * Used for the roaming check, for reading the account's client preferences and for resolving
     * log file names through getFileStreamPath.
     */
    private Context context;
    /**
     * Selects which account's client preferences decide whether log download is allowed.
     */
    private final int accountId;
    /**
     * Directory name handed to each new LogFileHelper, both for listing and for validating
     * requested names.
     */
    private final String logDirName;

    /**
     * Create diagnostics data provider.
     */
    public LogDiagnosticProvider(Context ctx, int accId, String diaDir) {
        this.context = ctx;
        this.accountId = accId;
        this.logDirName = diaDir;
    }

    @Override
    public Result downloadInfo(final Object cookie,
                               int[] pos,
                               Object[] infoData) {
        Result result;

        // Roaming is checked before the cookie is cast, so a roaming device gets NOT_ALLOWED
        // whatever the request holds, and infoData is left untouched.
        final boolean isDataRoaming = NetworkUtils.isDataRoaming(context);
        
        if ( isDataRoaming ) {
            
            Z7Logger.info("Z7ClientDiagnosticDataProvider", "Log downloading is not allowed from this device because the device is roaming.");
            return Result.NOT_ALLOWED;             
        }

        final FeedEntry requestParams = (FeedEntry)cookie;
        final FeedEntry result_params = new FeedEntry();
        result = Result.SUCCESS;

        // If download is disabled, do not send any file information to server
        if (!PreferencesFactory.getClientPreferences(context,accountId).
                getBoolean("checkbox_allow_log_download", false)) {
            // A disabled download still answers SUCCESS, with an empty list in field 0, so the
            // server sees no files rather than an error.
            result_params.put(0, new ArrayList());
            Z7Logger
                    .info("Z7ClientDiagnosticDataProvider",
                          "Log downloading is disabled");
            infoData[0] = result_params;
            return result;
        }

        // A cookie without field 0 yields -1 and falls to the default branch, which returns
        // INVALID_OPERATION without writing infoData.
        switch (((FeedEntry)cookie).getInt(0, -1)) {
        // Reply with a single-element list holding 1
            case 0:
                List values = new ArrayList();
                values.add(Integer.valueOf(1));
                result_params.put(0, values);
                if (pos != null) {
                    pos[0] = 0;
                }
                break;
        // Get diagnostic objects list
            case 1:
                Z7Logger.info("Z7ClientDiagnosticDataProvider", "Get log list");
                ArrayList files = new ArrayList();
                // listLogFiles as shown returns SUCCESS. If it did not, field 0 would stay absent,
                // but the entry would still be stored in infoData below.
                result = listLogFiles(files);
                if (result == Result.SUCCESS) {
                    result_params.put(0, files);
                }
                else {
                    Z7Logger.warning("Z7ClientDiagnosticDataProvider",
                                     "Failed to get the list of log files with error:"
                                             + result);
                }
                if (pos != null) {
                    pos[0] = 0;
                }
                break;
        // Get information on a single file
            case 2:

                // The requested file name is taken from field 1 of the request.
                final String name = (String)requestParams.get(1);
                result = getLogFileInfo(name, result_params);
                if (result == Result.SUCCESS) {

                    // getLogFileInfo stores the length at field 1 as a Long, hence the Number
                    // cast. For a 4096-byte file, pos[0] becomes 4096.
                    pos[0] = ((Number)result_params.get(1)).intValue();

                    Z7Logger
                            .info("Z7ClientDiagnosticDataProvider", "Relay requested object info for object "
                                                                   + result_params
                                                                     .get(0));
                }
                else {
                    Z7Logger.warning("Z7ClientDiagnosticDataProvider", "Failed to get the file info with error:"
                                     + result);
                }

                break;
            default:
                return Result.INVALID_OPERATION;
        }
        // Operations 0 to 2 always publish result_params, even when the lookup failed, so the
        // caller can read whatever fields were filled.
        infoData[0] = result_params;
        return result;
    }

    /**
     * Relays the message which containing the data for specified chunk of data.
     */
    @Override
    public Result downloadChunk(final Object cookie,
                                final int pos,
                                final int length,
                                byte[][] chunk,
                                int[] resultLength,
                                boolean[] isLastChunk) {

        Result result;

        // return error in case the diagnostic download is switched off or data
        // roaming is enabled
        if (!PreferencesFactory.getClientPreferences(context,accountId).
                getBoolean("checkbox_allow_log_download", false)
             || NetworkUtils.isDataRoaming(context)) {

            Z7Logger
                    .info("Z7ClientDiagnosticDataProvider",
                          "Log downloading is not allowed because the device is roaming or log downloading is disabled");
            return Result.NOT_ALLOWED;
        }

        // Unlike downloadInfo, operations 0 and 1 are rejected here. Only codes 2 to 6 carry a
        // file to read. Any other code, including a missing one (-1), returns SUCCESS without
        // filling chunk.
        result = Result.SUCCESS;
        final FeedEntry requestParams = (FeedEntry)cookie;

        switch (requestParams.getInt(0, -1)) {
            case 0:
            case 1:
                result = Result.INVALID_OPERATION;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                result = readLogFile(requestParams.getString(1),
                                     pos,
                                     length,
                                     chunk,
                                     resultLength,
                                     isLastChunk);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Not implemented.
     */
    @Override
    public Result cancel(final Object cookie) {
        // No state is kept between calls, since each read opens and closes its own stream, so
        // there is nothing to cancel.
        return Result.SUCCESS;
    }

    /**
     * Appends one FeedEntry per file to the caller's list: name at 0, size as Integer at 1,
     * last-modified Date at 2, and the MIME type text/plain at 3.
     */
    public Result listLogFiles(final List files) {
        LogFileHelper logFilesService = new LogFileHelper(context, logDirName);
        final File[] logFiles = logFilesService.listLogFiles();

        for (final File file : logFiles) {
            final FeedEntry mfd = new FeedEntry();
            mfd.put(0, file.getName());
            mfd.put(1, Integer.valueOf((int)file.length()));
            mfd.put(2, new Date(file.lastModified()));
            mfd.put(3, "text/plain");
            files.add(mfd);
        }
        return Result.SUCCESS;
    }

    /**
     * Fills fields 0 to 2 with name, size as Long and last-modified Date. Only names returned by
     * the log listing are considered; others give NOT_FOUND without touching the disk.
     */
    public Result getLogFileInfo(final String name, FeedEntry result_params) {
        Result result;
        if (!isLogFileName(name)) {
            return Result.NOT_FOUND;
        }
        // getFileStreamPath resolves the bare name under the application's private files
        // directory.
        final File logFile = context.getFileStreamPath(name);
        if (!logFile.exists()) {
            result = Result.NOT_FOUND;
        }
        else {
            result_params.put(0, logFile.getName());
            result_params.put(1, Long.valueOf(logFile.length()));
            result_params.put(2, new Date(logFile.lastModified()));
            result = Result.SUCCESS;
        }
        return result;
    }

    /**
     * Reads up to length bytes starting at offset pos into a new array placed in chunk[0]. It
     * reports the count read and whether the read reached the end of the file.
     */
    public Result readLogFile(final String name,
                              final int pos,
                              final int length,
                              byte[][] chunk,
                              int[] resultLength,
                              boolean[] isLastChunk) {
        Result result;
        if (!isLogFileName(name)) {
            Z7Logger.warning("Z7ClientDiagnosticDataProvider", "Failed to open the diagnostic file");
            return Result.IO_ERROR;
        }
        final File logFile = this.context.getFileStreamPath(name);
        if (!logFile.exists()) {
            Z7Logger.warning("Z7ClientDiagnosticDataProvider", "Failed to open the diagnostic file");
            result = Result.IO_ERROR;
        }
        else {
            final long fileLen = logFile.length();
            // Worked example: a 1000-byte file with pos 800 and length 512 gives 200 bytes, and
            // isLastChunk is true because 800 + 200 >= 1000. With pos 1000 the value is 0 and the
            // else branch reports IO_ERROR.
            final int chunkLength = Math.min(length, (int)fileLen - pos);
            if (chunkLength > 0) {
                try (final FileInputStream fis = new FileInputStream(logFile)) {
                    fis.skip(pos);

                    chunk[0] = new byte[chunkLength];
                    int readLength = 0;
                    // A single read may return fewer bytes than asked, so the loop repeats until
                    // the chunk is full or the stream ends. resultLength then carries the real
                    // count.
                    do {
                        final int nRead = fis.read(chunk[0],
                                                   readLength,
                                                   chunkLength - readLength);
                        if (nRead <= 0) {
                            break;
                        }
                        readLength += nRead;
                    } while (readLength < chunkLength);
                    fis.close();
                    // The length checks let callers pass empty arrays when they do not need the
                    // count or the last-chunk flag.
                    if (resultLength.length > 0) {
                        resultLength[0] = readLength;
                    }

                    if (isLastChunk.length > 0) {
                        isLastChunk[0] = (pos + readLength >= fileLen);
                    }
                    result = Result.SUCCESS;
                }
                catch (final IOException ex) {
                    Z7Logger.info("Z7ClientDiagnosticDataProvider", "Failed to read the data from the diagnostic file");
                    result = Result.IO_ERROR;
                }
            }
            else {
                Z7Logger.warning("Z7ClientDiagnosticDataProvider", "Diagnostic file is shorter than starting offset");
                result = Result.IO_ERROR;
            }
        }
        return result;
    }

    /**
     * Returns true only for an exact, case-sensitive match against File.getName of a listed log
     * file. A null name or a null listing gives false.
     */
    private boolean isLogFileName(final String name) {
        if (name == null) {
            return false;
        }
        final File[] logFiles = new LogFileHelper(context, logDirName).listLogFiles();
        if (logFiles == null) {
            return false;
        }
        for (final File file : logFiles) {
            if (name.equals(file.getName())) {
                return true;
            }
        }
        return false;
    }

}
