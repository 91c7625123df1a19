/*
 * Reads a WBXML MoveItems reply into a MoveItemResponse: the root must be tag 325, and each
 * Response element's Status, SrcMsgId and DstMsgId are copied in while other elements are skipped.
 * Tag numbers combine code page and token, so 325 is page 5 (5 << 6 = 320) plus token 5.
 */
package com.pelvitec.eas.protocol.parser;

import com.pelvitec.eas.protocol.entity.MoveItemResponse;

import java.io.IOException;
import java.io.InputStream;

public class EasMoveItemsParser extends Parser {
	
	public MoveItemResponse parse(final InputStream is)
			throws IOException {
		setInput(is);
		int res = nextTag(START_DOCUMENT);
		// MoveItems
		if (res != 325)
			throw new IOException();
		
		final MoveItemResponse itemResp = new MoveItemResponse();
	    
		while (nextTag(0) != END_DOCUMENT) {
    		if (tag == 330) { // Response
    			parseResponse(itemResp);
    		} else {
    			skipTag();
    		}
    	}

		return itemResp;
	}
	
	private void parseResponse(final MoveItemResponse itemResp) throws IOException {
		while (nextTag(330) != END) {
			if (tag == 331) { // Status
				itemResp.setStatus(getValueInt());
			} else if (tag == 327) { // SrcMsgId
				itemResp.setSrcMsgId(getValue());
			} else if (tag == 332) { // DstMsgId
				itemResp.setDstMsgId(getValue());
			} else {
				skipTag();
			}
		} 
	}
}
