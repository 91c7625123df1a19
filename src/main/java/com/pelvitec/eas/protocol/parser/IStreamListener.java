/*
 * Callbacks that a streamed inline string uses to report bytes read, reaching its terminator, and
 * closing.
 */
package com.pelvitec.eas.protocol.parser;

import java.io.IOException;

public interface IStreamListener {
	public void onByteRead(int intVal);
	public void onBytesRead(final byte[] buff, final int len);
	public void onReadComplete() throws IOException;
	public void onClose() throws IOException;
}
