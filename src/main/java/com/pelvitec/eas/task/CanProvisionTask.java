/*
 * Sends a Provision request naming the connection's policy type and parses the reply into
 * ProvisionData. A 400 reply or a parse that reports failure yields null rather than an exception.
 * Other failing codes, a missing stream and I/O errors become EasExceptions with distinct codes.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasInputEntity;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.activesync.eas.provision.ProvisionParser;

import java.io.IOException;
import java.io.InputStream;

public class CanProvisionTask extends EASTask {

	private static final String TAG = "CanProvisionTask";
	
	@Override
	public String getTag() {
		return TAG;
	}
	
	@Override
	public ProvisionData execute() throws EasException {
		CaptureBuffer s = new CaptureBuffer();
		try {
			s.start(901).start(902);
			// Builds three nested elements with one data element carrying the policy type, then
			// closes all three.
			s.start(903).data(904, getSyncService().getConnectionInfo().getPolicyType()).end().end().end().done();
		} catch (IOException e) {
			throw new EasException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, e);
		}
		log().v(TAG, "sending provision request");
		EasResponse resp = sendHttpClientPost("Provision",s.toByteArray());
		log().v(TAG, "response: " + resp);
		ProvisionData provisionData = null;
		try {
			// Handled before the general code check so a 400 returns null instead of going through
			// checkEasHttpResponseCode.
			if (EasException.CODE_HTTP_BAD_REQUEST == resp.getCode()) {
				return null;
			}
			checkEasHttpResponseCode(resp.getCode());

			InputStream is = resp.getEntity().getInputStream();
			if (is == null) {
				throw new EasException(EasException.CODE_RESPONSE_INPUT_STREAM_IS_NULL, "Response InputStream is null");
			}
			
			ProvisionParser p = new ProvisionParser();
			try {

				if (!p.parse(is)) {
					return null;
				} else {
					provisionData = p.getProvisionData();
				}
			} catch (IOException e) {
				throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
			}

			return provisionData;
		} finally {
			// The entity is released on every path once the response exists, including both null
			// returns.
			EasInputEntity entity = resp.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
		}
	}
}
