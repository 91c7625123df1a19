package com.pelvitec.transfer;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Source that opens InputStream instances from a Uri content specification.
 */
public class UriSource {
	private String path;
	private int length;
	private InputStream stream;
	private final Context context;
	
	/**
	 * Creates a new instance for the given path schema.
	 * 
	 * @param context the context to open streams with.
	 * @param uriSpec a schema-prefixed path spec to be used to open streams.
	 */
	public UriSource(Context context, String uriSpec) {
		this.context = context;
		path = uriSpec;
	}
	
	public String getPath() {
		return path;
	}
	
	public int getLength() {
		return length;
	}
	
	public void setLength(int length) {
		this.length = length;
	}
	
	public InputStream getStream() {
		return stream;
	}
	
	public void setStream(InputStream stream) {
		this.stream = stream;
	}
	
	public InputStream openStream() throws IOException {
		// Prepare input stream from path spec
		final String filePrefix = "file://";
		final String localPrefix = "content://";
		try {
			InputStream is = null;
		    if (path != null) {
		        if (path.startsWith(filePrefix)) {
		            URI uri = new URI(path);
		            File file = new File(uri);
		            is = new FileInputStream(file);
		        } else if (path.startsWith(localPrefix)) {
		            is = context.getContentResolver().openInputStream(Uri.parse(path));
		        } else {
		            // assume we are accessing a local application file
		            is = context.openFileInput(path);
		        }
		    }
		    return is;
		}
		catch (URISyntaxException use) {
			// URI syntax errors are rethrown as IOException, keeping only the message.
			throw new IOException(use.getMessage());
		}
	}
}
