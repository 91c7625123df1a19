/*
 * Reads a meeting response reply from a stream into an EasMeetingResponseResponse.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.protocol.entity.EasMeetingResponseResponse;
import com.pelvitec.eas.protocol.parser.Parser;

import java.io.IOException;
import java.io.InputStream;

public class EasMeetingResponseParser extends Parser {
	public EasMeetingResponseParser() {
	}
	
	public EasMeetingResponseResponse parse(InputStream is) throws IOException {
		setInput(is);
		// Any other opening tag is reported as an IOException with no message.
		if (nextTag(0) != 519) {
			throw new IOException();
		}
		EasMeetingResponseResponse response = new EasMeetingResponseResponse();
		// Result elements go to parseResult; anything else is skipped.
		while (nextTag(0) != 3) {
				if (tag == 522) {
					parseResult(response);
				} else {
					skipTag();
				}
		}
		return response;
	}
	
	/**
	 * Several result elements write into the same object, so the last one's values win.
	 */
	public void parseResult(EasMeetingResponseResponse result)
			throws IOException {
		while (nextTag(522) != 3) {
			if (tag == 523) {
				result.setStatus(getValueInt());
			} else if (tag == 517) {
				result.setServerId(getValue());
			} else if (tag == 520) {
				result.setRequestId(getValue());			
			} else {
				skipTag();
			}
		}
	}
}
