/*
 * Turns each session call into one ActiveSync HTTP command. The body is built as WBXML, or encoded
 * from a contact record for settings. It is sent through the shared connection's HTTP client, the
 * status is checked, and the response stream is parsed into a model object. Each method registers
 * the request with the listener as its aborter before executing it. The response is closed in a
 * finally block whether parsing succeeds or an exception is rethrown.
 */
package com.pelvitec.g.session;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.model.MeetingResponseDetails;
import com.pelvitec.eas.model.MeetingResponseReply;
import com.pelvitec.eas.model.MoveItemsRequest;
import com.pelvitec.eas.model.ResultStatus;
import com.pelvitec.eas.contacts.ContactGroup;
import com.pelvitec.eas.contacts.ContactRecord;
import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.eas.wbxml.ContactParser;
import com.pelvitec.eas.wbxml.FolderParser;
import com.pelvitec.eas.wbxml.WbxmlEncoder;
import com.pelvitec.activesync.http.HttpHelper;
import com.pelvitec.activesync.http.Request;
import com.pelvitec.activesync.http.Response;
import com.pelvitec.activesync.http.ResponseEntity;
import com.pelvitec.activesync.http.SyncContext;
import com.pelvitec.activesync.logging.LoggerRegistry;

import java.io.IOException;
import java.io.InputStream;

public class ExchangeSessionImpl implements ExchangeSession {
    
    /**
     * Supplies both the device info used to build every request and the HTTP client that runs it;
     * only the constructor sets it.
     */
    private SyncContext connection;
    
    public ExchangeSessionImpl(SyncContext connection) {
        this.connection = connection;
    }

    @Override
    public ResultStatus moveItems(MoveItemsRequest moveRequest, 
                                  RequestListener listener) 
            throws ActiveSyncException, IOException {
        // Declared outside the try so the finally block can close whatever response was received;
        // it stays null if building or executing fails.
        Response response = null;
        try {
            // build wbxml packet
            CaptureBuffer data = new CaptureBuffer();
            // The Move element carries the source message id, source folder id and destination
            // folder id in that order, and the document is ended before copyBytes takes its bytes.
            data.startTag(325); // MoveItems
                data.startTag(326); // Move
                    data.writeTag(327, moveRequest.getSrcMsgId());
                    data.writeTag(328, moveRequest.getSrcFldId());
                    data.writeTag(329, moveRequest.getDstFldId());
                data.endTag().endTag()
            .endDocument();
            
            // build request
            Request request = HttpHelper.createRequest("MoveItems", data.copyBytes(), 
                                    connection.getDeviceInfo());
            // Registering the request before execute lets the listener abort it while execute
            // blocks; registering afterwards would leave nothing to abort during the call.
            listener.setAborter(request);
            // execute request
            response = connection.getHttpClient().execute(request);
            
            // check response code
            HttpHelper.checkResponse(response.getStatus());
            
            // get input stream from response
            InputStream in = response.getEntity().getStream();
            
            // parse folder
            return new FolderParser().parseFolder(in);
        } catch (IOException e) {
            // Both catch blocks only print the trace and rethrow the same exception, so callers
            // still see the original type.
            e.printStackTrace();
            throw e;
        } catch (ActiveSyncException e) {
            e.printStackTrace();
            throw e;
        } finally {
            Response.close(response);
        }
    }

    @Override
    public MeetingResponseReply sendMeetingResponse(MeetingResponseDetails meetingResponse, 
                                                    RequestListener listener) 
            throws ActiveSyncException, IOException {
        // Read once because it is written into the body and also used in every log line of this
        // method.
        String requestId = meetingResponse.getRequestId();
        
        // The code is sent as its decimal text; for example, a code of 2 is written as "2".
        Integer response = meetingResponse.getUserResponse().getCode();
        
        LoggerRegistry.getDefaultLogger().info("ExchangeActiveSyncServiceImpl", "Responding to meeting request (REQID:" + requestId 
                + ") with user response (" + response + ")");
        Response httpResponse = null;
        try {
            // generate WBXML for the MeetingResponse request
            CaptureBuffer data = new CaptureBuffer();
            // The inner element holds three values in this order: the response code text, the
            // instance id and the request id.
            data.startTag(519)
                    .startTag(521)
                                .writeTag(524, 
                                          Integer.toString(response.intValue()))
                                 .writeTag(518,
                                           meetingResponse.getInstanceId())
                                .writeTag(520, requestId)
                  .endTag().endTag()
              .endDocument();

            // send meeting response request as WBXML
            Request request = HttpHelper.createRequest("MeetingResponse", data.copyBytes(), connection.getDeviceInfo());
            listener.setAborter(request);
            httpResponse = connection.getHttpClient().execute(request);

            HttpHelper.checkResponse(httpResponse.getStatus());
            
            // get input stream from response
            InputStream resultStream = httpResponse.getEntity().getStream();

            // parse MeetingResponse response
            return new com.pelvitec.calendar.sync.FolderParser().parseFolders(resultStream);
            
        } catch (IOException e) {
            // Both failure kinds are logged with the request id and rethrown unchanged; the EAS
            // code is logged only for ActiveSyncException.
            LoggerRegistry.getDefaultLogger().error("ExchangeActiveSyncServiceImpl", "IO error occured for MeetingResponse request REQID:" 
                    + requestId);
            throw e;
        } catch (ActiveSyncException ase) {
            LoggerRegistry.getDefaultLogger().error("ExchangeActiveSyncServiceImpl", "MeetingResponse (REQID:" 
                    + requestId 
                    + ") failed with EAS code:" + ase.getCode());
            throw ase;
        } finally {
            Response.close(httpResponse);
        }
    }

    @Override
    public ContactGroup sendSettings(ContactRecord device, RequestListener listener) throws ActiveSyncException, IOException {
        Response response = null;
        try {
            // Here the body comes ready-made from WbxmlEncoder.encodeContact instead of being
            // built tag by tag.
            Request request = HttpHelper.createRequest("Settings",
                                                       WbxmlEncoder.encodeContact(device),
                                                       connection.getDeviceInfo());
            listener.setAborter(request);
            response = connection.getHttpClient().execute(request);

            HttpHelper.checkResponse(response.getStatus());

            ResponseEntity entity = response.getEntity();

            InputStream responseStream = entity.getStream();

            ContactParser parser = new ContactParser();

            return parser.parseContactGroup(responseStream);
        } catch (ActiveSyncException ase) {
            // A 400 is not fatal here: it is logged as a warning and null is returned, so callers
            // must handle a null ContactGroup. Other ActiveSyncExceptions propagate, and
            // IOException is not caught at all.
            if (ase.getCode() == EasException.CODE_HTTP_BAD_REQUEST) {
                LoggerRegistry.getDefaultLogger().warn("ExchangeActiveSyncServiceImpl",
                		"Failed sending device info to Exchange server. Server returned error 400");
                return null;
            } else {
                throw ase;
            }
        } finally {
            // Also runs on the null-return path, so the response is closed after a 400 as well.
            Response.close(response);
            
        }
    }

    @Override
    public SyncContext getConnection() {
        return connection;
    }

}
