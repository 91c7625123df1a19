/*
 * Asks the server which provisioning policies apply, sending a Provision request that names only
 * the policy type, with no key or status. A 400 reply yields null. Otherwise the status is checked
 * and the body is parsed into provision settings, returned when parsing succeeds and null when it
 * does not. The finally block closes the response entity on every path.
 */
package com.pelvitec.g.task;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.activesync.eas.provision.ProvisionParser;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.activesync.http.Response;
import com.pelvitec.activesync.http.ResponseEntity;

import java.io.IOException;
import java.io.InputStream;

public class CanProvisionTask extends EasTask {
	
    @Override
    public Object execute() throws ActiveSyncException {
		return canProvision();
	}

	public ProvisionData canProvision() throws ActiveSyncException {
        // build WBXML request
        CaptureBuffer buffer = new CaptureBuffer();
        try {
            // Unlike the acknowledgement request, the Policy element here carries no PolicyKey and
            // no Status.
            buffer.startTag(901) // Provision
               .startTag(902); // Policies
            buffer.startTag(903) // Policy
                   .writeTag(904, // PolicyType
                             getService().getDeviceInfo().getProvisionContentType())
                .endTag()
               .endTag() // policies
            .endTag() // PROVISION
            .endDocument();
        } catch (IOException e) {
            throw new ActiveSyncException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, e);
        }
        
        getLogger().verbose("CanProvisionTask", "sending provision request");
        Response response = sendWbxml("Provision", buffer.copyBytes());
        getLogger().verbose("CanProvisionTask", "response: " + response);

        try {
            // Tested before pause is called, so a 400 returns null instead of reaching the status
            // check and the listener's error path.
            if (EasException.CODE_HTTP_BAD_REQUEST == response.getStatus()) {
                return null;
            }

            pause(response.getStatus());

            // get input stream from response
            InputStream in = response.getEntity().getStream();
            // throw an exception if there is no stream
            if (in == null)
                throw new ActiveSyncException(EasException.CODE_RESPONSE_INPUT_STREAM_IS_NULL, 
                                              "Response InputStream is null");
            
            // parse the response
            ProvisionParser parser = new ProvisionParser();
            try {
                // A false result falls through to the final null, which callers cannot tell apart
                // from a 400.
                if (parser.parse(in)) {
                    return parser.getSettings();
                }
            } catch (IOException e) {
                throw new ActiveSyncException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
            }
        } finally {
            ResponseEntity entity = response.getEntity();
            if(entity != null) {
                entity.close();
            }
        }

        return null;
    }

    @Override
    public String getTaskName() {
        return "CanProvisionTask";
    }
}
