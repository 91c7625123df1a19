/*
 * Downloads a named attachment with a GetAttachment command and streams the body into the given
 * file in 16 KB chunks. The entity's declared length bounds the copy and sets the progress total.
 * When that length is negative, the caller's maxSize is used for percentages instead; a zero
 * length writes no file. Progress is reported as whole percents only when the percent rises, with
 * a 100 report when the end of stream or the declared length is reached.
 */
package com.pelvitec.g.task;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.activesync.http.Response;
import com.pelvitec.activesync.http.ResponseEntity;
import com.pelvitec.eas.EasException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadAttachmentTask extends EasTask {
    
    private String attachmentName;
    /**
     * Progress total used only when the declared length is negative; it does not limit how many
     * bytes are written.
     */
    private int maxSize;
    private File file;
    private ProgressListener progress;

    public DownloadAttachmentTask() {
    }

	public DownloadAttachmentTask(String attachmentName, int maxSize, File file, 
								  ProgressListener progress) {
		super();
		this.attachmentName = attachmentName;
		this.maxSize = maxSize;
		this.file = file;
		this.progress = progress;
	}

	@Override
	public Object execute() throws ActiveSyncException {
        Response response = null;
        try {
            // An initial 0,0 report lets the listener show activity before any size is known.
            if (progress != null)
                progress.onProgress(0, 0);
            // The attachment name is appended to the command as it is, with no encoding applied
            // here.
            String uri = "GetAttachment&AttachmentName=" + attachmentName;
            response = sendCommand(uri);
            pause(response.getStatus());

            ResponseEntity entity = response.getEntity();
            InputStream inputstream = entity.getStream();
            // The long length is cast to int, and a negative result is treated as unknown below.
            int attachmentLength = (int)entity.getDeclaredLength();

            // A declared length of zero skips the copy entirely, so the file is never opened.
            if (attachmentLength != 0) {
                int fileLength = 0;
                if (attachmentLength > 0)
                    fileLength = attachmentLength;
                else 
                    fileLength = maxSize;
                // write to file
                FileOutputStream fileOutput = new FileOutputStream(file);
                if (fileLength > 0 && progress != null)
                    progress.onProgress(0, fileLength);
                try
                {
                    byte[] buffer = new byte[16384];
                    log("Attachment content-length: " + attachmentLength);
                    int totalRead = 0;
                    // Starting at -1 means the first chunk always produces a report, even one of 0
                    // percent.
                    int progressPercent = -1;
                    do
                    {
                        int read = inputstream.read(buffer, 0, buffer.length);
                        if (read < 0) {
                            if (progress != null)
                                progress.onProgress(100, ((attachmentLength>0)? 
                                                          attachmentLength : totalRead));
                            log("Attachment load reached EOF, totalRead: " + totalRead);
                            break;
                        }
                        
                        totalRead += read;
                        if (attachmentLength > 0) {
                            // Overrun example: with a declared length of 20000 and two reads of
                            // 16384, totalRead becomes 32768 and diff 12768. Only 3616 bytes of
                            // the second chunk are written, so the file holds exactly 20000 bytes.
                            if (totalRead > attachmentLength) {
                                int diff = totalRead - attachmentLength;
                                fileOutput.write(buffer, 0, read - diff);
                                if (progress != null)
                                    progress.onProgress(100, attachmentLength);
                                // pretend we read just enough
                                log("totalRead is greater than attachment length?");
                                break;
                            }
                        }
                        fileOutput.write(buffer, 0, read);
                        if (progress != null) {
                            if (fileLength > 0) {
                                // Multiplies before dividing so small reads don't round to zero;
                                // for example, fileLength 50000 and totalRead 16384 give 32.
                                int newProgressPercent = 100 * totalRead / fileLength;
                                if (newProgressPercent > progressPercent) {
                                    progress.onProgress(newProgressPercent, fileLength);
                                    progressPercent = newProgressPercent;
                                }
                            }
                        }
                       
                    } while (true);

                } finally {
                    // Flushes and closes the file even when a read or write throws, before the
                    // outer finally closes the response.
                    fileOutput.flush();
                    fileOutput.close();
                }
            }
        } catch (IOException e) {
            // IO failures from reading, opening or writing the file are all wrapped with the
            // download-failed code.
            throw new ActiveSyncException(EasException.CODE_DOWNLOAD_ATTACHMENT_FAILED, e);
        } finally {
            Response.close(response);
        }

        return null;
    }

    private void log(String msg) {
    	getLogger().debug("DOWN_ATT_TASK", msg);
    }

    @Override
    public String getTaskName() {
        return "DOWN_ATT_TASK";
    }
}
