/*
 * Asks the platform media scanner to index one file: the constructor connects at once, the
 * connected callback starts a scan of the path, and the completion callback disconnects.
 */
package com.pelvitec.Z7.service.attachment;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.pelvitec.Z7.shared.Z7Logger;

class MediaScanNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
	private final String path;
	private final MediaScannerConnection connection;
	
	public MediaScanNotifier(Context context, String path)
	{
		this.path = path;
		this.connection = new MediaScannerConnection(context, this);
		this.connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		if(this.path != null)
		{
			// The scan below passes a null MIME type, so the scanner infers it from the file
			// extension.
			Z7Logger.finest("MediaScannerConnectionClient", "MediaScanner connected, starting to scan " + this.path);
			// path, mime type
			this.connection.scanFile(this.path, null);
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		Z7Logger.finest("MediaScannerConnectionClient", "MediaScanner completed : " + path + " : " + uri);
		this.connection.disconnect();
	}
}
