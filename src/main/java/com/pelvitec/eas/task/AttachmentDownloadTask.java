/*
 * Downloads one attachment with a GetAttachment POST and streams the response body into a file in
 * 16 KB chunks. Progress goes to an optional listener as (percent, total size) pairs, starting at
 * (0, 0) and ending with a 100 percent update. A known body length caps the bytes written; without
 * one, the size given at construction is used only for progress.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasInputEntity;
import com.pelvitec.eas.network.EasResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AttachmentDownloadTask extends EASTask {
	private static final String TAG = "DOWN_ATT_TASK";
	private String mLocation;
	private File mFile;
	private IProgressListener mProgressListener;
	private static final int CHUNK_SIZE = 16 * 1024;
	/**
	 * Used for progress only when the response gives no positive length; it has no setter, so the
	 * no-argument constructor leaves it at 0.
	 */
	private int mSize;

	public AttachmentDownloadTask() {
		super();
	}

	public AttachmentDownloadTask(String location, int size, File file, IProgressListener progressListener) {
		super();
		this.mLocation = location;
		this.mSize = size;
		this.mFile = file;
		this.mProgressListener = progressListener;
	}

	public void setLocation(String location) {
		this.mLocation = location;
	}

	public void setFile(File file) {
		this.mFile = file;
	}

	public void setProgressListener(IProgressListener progressListener) {
		this.mProgressListener = progressListener;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public Object execute() throws EasException {
		EasResponse resp = null;
		try {
			if (mProgressListener != null) {
				mProgressListener.progressUpdate(0, 0);
			}

			String request = "GetAttachment&AttachmentName=" + mLocation;
			resp = sendHttpClientPostNoContent(request);

			checkEasHttpResponseCode(resp.getCode());

			EasInputEntity entity = resp.getEntity();
			InputStream is = entity.getInputStream();
			int len = (int) entity.getInputStreamLength();
			// empty attachment: nothing is written
			if (len == 0) {
				return null;
			}

			// Use the response length if known, otherwise the stored size
			int estSize = len > 0 ? len : mSize;
			
			// Opened only after the empty-length check, so an empty attachment never creates or
			// truncates the file.
			FileOutputStream os = new FileOutputStream(mFile);

			if (estSize > 0 && mProgressListener != null) {
				mProgressListener.progressUpdate(0, estSize);
			}

			try {
				int totalRead = 0;
				int read = 0;

				byte[] bytes = new byte[CHUNK_SIZE];
				log("Attachment content-length: " + len);
				// Starts at -1 so the first chunk always reports, even at 0 percent; after that a
				// report goes out only when the whole percentage rises.
				int percentCompleted = -1;
				int pct = 0;
				do {
					read = is.read(bytes, 0, CHUNK_SIZE);
					if (read < 0) {
						// Final update.
						if (mProgressListener != null) {
							mProgressListener.progressUpdate(100, len > 0 ? len : totalRead);
						}
						log("Attachment load reached EOF, totalRead: " + totalRead);
						break;
					}

					totalRead += read;

					// If length was specified, don't allow more to be read than what was sent
					if (len > 0 && totalRead > len) {
						// Trims the overrun: with len 100 and a chunk of 50 that brings totalRead
						// to 120, only 50 - 20 = 30 bytes are written.
						os.write(bytes, 0, read - (totalRead - len));
						if (mProgressListener != null) {
							mProgressListener.progressUpdate(100, len);
						}
						log("totalRead is greater than attachment length?");
						break;
					}

					os.write(bytes, 0, read);
					// INTERMEDIATE UPDATE HERE
					if (mProgressListener != null && estSize > 0) {
						// Computed in long to avoid int overflow; for example 16384 of 40000 bytes
						// gives 40.
						pct = (int) ((100L * totalRead) / estSize);
						if (pct > percentCompleted) {
							mProgressListener.progressUpdate(pct, estSize);
							percentCompleted = pct;
						}
					}
				} while (true);
			} finally {
				os.flush();
				os.close();
			}
		} catch (IOException e) {
			throw new EasException(EasException.CODE_DOWNLOAD_ATTACHMENT_FAILED, e);
		} finally {
			EasResponse.consumeContent(resp);
		}

		return null;
	}

	private void log(String msg) {
		log().d(TAG, msg);
	}
}
