/*
 * Acknowledges provisioning policies by sending a Provision request with the stored policy key and
 * status 1, checking the reply and parsing it into provision settings. If the parsed reply asks
 * for a remote wipe that the sent settings did not already carry, the new settings are stored. A
 * second Provision request is then sent that includes the wipe acknowledgement, and that reply's
 * body is discarded. The parsed settings are returned, or the stored ones when parsing reports
 * false.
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

public class AcknowledgeProvisionTask extends EasTask {
    
    /**
     * Feeds sendProvisionRequest and is the fallback result; it is replaced by the parsed settings
     * just before the wipe acknowledgement, so that second request includes the remote wipe
     * element.
     */
    private ProvisionData settings;

	@Override
	public Object execute() throws ActiveSyncException {
		return acknowledgePolicies();
	}

    public AcknowledgeProvisionTask() {
    }
    
	public AcknowledgeProvisionTask(ProvisionData settings) {
		super();
		this.settings = settings;
	}

    public ProvisionData acknowledgePolicies() throws ActiveSyncException {
        // Captured before any request, so a wipe that was already being acknowledged is not
        // answered a second time below.
        boolean policyWipe = settings.getPolicy() != null 
                  && settings.getPolicy().isRemoteWipe();
        
        getLogger().verbose("AcknowledgeProvisionTask", "sending acknowledge policies request");
               
        Response response = sendProvisionRequest();

        getLogger().verbose("AcknowledgeProvisionTask", "response: " + response);
        try {
            // The finally block closes the entity on every path, including when this status check
            // throws.
            pause(response.getStatus());
            
            // get input stream from response
            InputStream in = response.getEntity().getStream();
            
            // throw an exception if there is no stream
            if (in == null)
                throw new ActiveSyncException(EasException.CODE_RESPONSE_INPUT_STREAM_IS_NULL, 
                                              "Response InputStream is null");
            
            // parse the response
            ProvisionParser parser = new ProvisionParser();
            parser.setSettings(settings);
            try {
                if (parser.parse(in)) {
                    
                    // This local shadows the field. The checks below and the return use the
                    // freshly parsed settings, while the field keeps its old value unless the wipe
                    // branch assigns it.
                    ProvisionData settings = parser.getSettings();
                    // check for a remote wipe request
                    if (settings != null && settings.getPolicy() != null 
                            && settings.getPolicy().isRemoteWipe()) {
                        
                        // respond to remote wipe
                        // if we were not already wiping the store
                        if (!policyWipe) {
                            // respond to remote wipe request
                            this.settings = settings;
                            getLogger().verbose("AcknowledgeProvisionTask", "sending acknowledge policies request (wipe)");
                            // Only this second response's entity is closed; its status is not
                            // checked and its body is not parsed.
                            Response wipeResponse = sendProvisionRequest();
                            getLogger().verbose("AcknowledgeProvisionTask", "response: " + wipeResponse);
                            ResponseEntity wipeEntity = wipeResponse.getEntity();
                            if (wipeEntity != null) {
                                wipeEntity.close();
                            }
                        }
                    }
                    // Returns the parsed settings even after a wipe acknowledgement. When parse
                    // returns false, control falls through to return the field instead.
                    return settings;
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
        return settings;
    }

    /**
     * Reads the current field: the policy key is written only when present, and the remote wipe
     * element is appended only when the policy asks for a wipe. For example, a key with no wipe
     * gives a Policy holding type, key and status 1.
     */
    private Response sendProvisionRequest() throws ActiveSyncException {
        // build WBXML request
        CaptureBuffer buffer = new CaptureBuffer();
        try {
            buffer.startTag(901) // Provision
               .startTag(902); // Policies
               buffer.startTag(903) // Policy
                  .writeTag(904, // PolicyType
                          getService().getDeviceInfo().getProvisionContentType());
                  if(settings.getPolicyKey() != null)
                      buffer.writeTag(905, settings.getPolicyKey()); // PolicyKey
               buffer.writeTag(907, "1") // Status
               .endTag()
               .endTag();
               if (settings.getPolicy() != null 
                       && settings.getPolicy().isRemoteWipe()) {
                   buffer.startTag(908) // RemoteWipe
                     .writeTag(907, "1")
                    .endTag();
               }
               buffer.endTag() // PROVISION
                 .endDocument();
        } catch (IOException e) {
            // Serializer IO failures are wrapped, so callers only deal with ActiveSyncException.
            throw new ActiveSyncException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, e);
        }
        
        // sendWbxml builds the request through EasTask, which stores it as this task's aborter
        // before the HTTP client executes it.
        return sendWbxml("Provision", buffer.copyBytes());
    }
    
    @Override
    public String getTaskName() {
        return "AcknowledgeProvisionTask";
    }
}
