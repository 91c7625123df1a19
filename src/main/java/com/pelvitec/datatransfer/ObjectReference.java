/*
 * Holds a URI string for a readable object, along with an open input stream and the byte offset
 * that stream has been read to, so that several readers can take turns on one sequential stream.
 * Each call to constructInputStream opens a new stream, choosing how from the URI string's prefix.
 * The caller keeps that stream with setInputStream and updates the offset with
 * setCurrentStreamOffset as it reads.
 */
package com.pelvitec.datatransfer;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class ObjectReference {
	/**
	 * Byte position the stored stream has been read to; chunk reads compare it with their own
	 * offset to decide whether the stored stream can still serve them.
	 */
	private int mCurrentStreamOffset;
	private InputStream mInputStream;
	private final Context mContext;
	private String mUriString;

	public ObjectReference(Context context, String uriString) {
		mContext = context;
		mUriString = uriString;
	}

	/**
	 * @return the UriString
	 */
	public String getUriString() {
		return mUriString;
	}
	/**
	 * @param uriString the UriString to set
	 */
	public void setUriString(String uriString) {
		this.mUriString = uriString;
	}

	/**
	 * @return the mCurrentStreamOffset
	 */
	public int getCurrentStreamOffset() {
		return mCurrentStreamOffset;
	}

	/**
	 * @param mCurrentStreamOffset the mCurrentStreamOffset to set
	 */
	public void setCurrentStreamOffset(int mCurrentStreamOffset) {
		this.mCurrentStreamOffset = mCurrentStreamOffset;
	}

	/**
	 * @return the mInputStream
	 */
	public InputStream getInputStream() {
		return mInputStream;
	}

	/**
	 * @param mInputStream the mInputStream to set
	 */
	public void setInputStream(InputStream mInputStream) {
		this.mInputStream = mInputStream;
	}

	public InputStream constructInputStream() throws IOException {
		try {
			InputStream stream = null;
			// A null URI string gives a null stream rather than an exception.
			if (mUriString != null) {
				if (mUriString.startsWith("file://")) {
					stream = new FileInputStream(new File(new URI(mUriString)));
				}
				else if (mUriString.startsWith("content://")) {
					stream = this.mContext.getContentResolver().
							openInputStream(Uri.parse(mUriString));
				}
				else {
					stream = this.mContext.openFileInput(mUriString);
				}
			}
			
			return stream;
		} catch (URISyntaxException e) {
			// Only the message of the URI syntax error is passed on in the IOException.
			throw new IOException(e.getMessage());
		}
	}
	
}
