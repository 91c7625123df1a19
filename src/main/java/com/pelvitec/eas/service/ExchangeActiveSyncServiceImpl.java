/*
 * Sends three ActiveSync commands over a shared ConnectionManager: moving an item, answering a
 * meeting request and syncing device settings. Each method takes the same path. It builds a WBXML
 * body, wraps it in a POST request carrying the manager's connection info and hands that request
 * to the caller's IAbortableHolder. It then sends it through the manager's connector, checks the
 * HTTP code and parses the response stream into a result object. The response content is released
 * in a finally block whether the call returns or throws.
 */
package com.pelvitec.eas.service;

import com.pelvitec.eas.EasException;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.network.ConnectionManager;
import com.pelvitec.eas.network.EasHttpUtils;
import com.pelvitec.eas.network.EasRequest;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.entity.EasMeetingResponse;
import com.pelvitec.eas.protocol.entity.EasMeetingResponseResponse;
import com.pelvitec.eas.protocol.entity.MoveItemDTO;
import com.pelvitec.eas.protocol.entity.MoveItemResponse;
import com.pelvitec.eas.protocol.entity.settings.EasSettings;
import com.pelvitec.eas.protocol.entity.settings.EasSettingsResponse;
import com.pelvitec.eas.protocol.parser.EasMoveItemsParser;
import com.pelvitec.eas.protocol.parser.EasSettingsResponseParser;
import com.pelvitec.eas.protocol.parser.EasSettingsSerializer;
import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.eas.protocol.sync.EasMeetingResponseParser;

import java.io.IOException;
import java.io.InputStream;

public class ExchangeActiveSyncServiceImpl implements IActiveSyncService {
	
	private static final String TAG =  "ExchangeActiveSyncServiceImpl";
	private static final String CMD_MEETING_RESPONSE = "MeetingResponse";
	private static final String CMD_MOVE_ITEMS = "MoveItems";
	private static final String CMD_SETTINGS = "Settings";
	
	/**
	 * Supplies both the connection info for every request and the connector that sends it; also
	 * handed out by getConnectionManager.
	 */
	private ConnectionManager mConnectionManager;
	
	public ExchangeActiveSyncServiceImpl(ConnectionManager connectionManager) {
		this.mConnectionManager = connectionManager;
	}

	@Override
	public MoveItemResponse moveItems(MoveItemDTO moveItemDTO, IAbortableHolder abortableHolder) throws IOException, EasException {
		EasResponse easResponse = null;
		try {
			// build the wbxml request body
			CaptureBuffer serializer = new CaptureBuffer();
			// Opens two nested elements; the three data elements below go inside the inner one in
			// source, source folder, destination order, and the two end() calls close them
			// innermost first before done() finishes the buffer.
			serializer.start(325).start(326);
			serializer.data(327, moveItemDTO.getSourceMessageId());
			serializer.data(328, moveItemDTO.getSourceFolderId());
			serializer.data(329, moveItemDTO.getDestinationFolderId());
			serializer.end().end().done();
			
			EasRequest request = EasHttpUtils.createPostHttpRequest(CMD_MOVE_ITEMS, serializer.toByteArray(), mConnectionManager.getEasConnectionInfo());
			// Registered before sending so that a cancel on the holder while sendRequest blocks
			// can abort this request.
			abortableHolder.setAbortable(request);
			
			// send the request
			easResponse = mConnectionManager.getEasConnector().sendRequest(request);
			// Throws EasException for a failing code, which skips parsing and goes straight to the
			// finally block.
			EasHttpUtils.checkEasHttpResponseCode(easResponse.getCode());
			
			InputStream is = easResponse.getEntity().getInputStream();
			return new EasMoveItemsParser().parse(is);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (EasException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Runs on success and failure alike; easResponse is still null here if building or
			// sending the request threw.
			EasResponse.consumeContent(easResponse);
		}
	}

	@Override
	public EasMeetingResponseResponse sendMeetingResponse(EasMeetingResponse userResponse, IAbortableHolder abortableHolder) throws IOException, EasException {
		String reqId = userResponse.getRequestId();
		// The user's answer is sent by its numeric id, so an id of 2 becomes the text "2" in the
		// body below.
		Integer response = userResponse.getUserResponse().getId();
		LoggerRegistry.getDefaultLogger().i(TAG, "Responding to meeting request (REQID:" + reqId + ") with user response (" + response + ")");
		
		EasResponse easResponse = null;
		try {
			CaptureBuffer s = new CaptureBuffer();
			s.start(519).start(521);
			s.data(524, Integer.toString(response));
			s.data(518, userResponse.getCollectionId());
			s.data(520, reqId);
			s.end();	// request
			s.end().done();	// root
			
			EasRequest easRequest = EasHttpUtils.createPostHttpRequest(CMD_MEETING_RESPONSE, s.toByteArray(), mConnectionManager.getEasConnectionInfo());
			abortableHolder.setAbortable(easRequest);
			
			easResponse = mConnectionManager.getEasConnector().sendRequest(easRequest);
			EasHttpUtils.checkEasHttpResponseCode(easResponse.getCode());
			
			InputStream is = easResponse.getEntity().getInputStream();
			return new EasMeetingResponseParser().parse(is);
			
		} catch (IOException e) {
			LoggerRegistry.getDefaultLogger().e(TAG, "IO error occured for MeetingResponse request REQID:" + reqId);
			throw e;
		} catch (EasException e) {
			// Both failure branches only log with the request id and rethrow, so the caller still
			// sees the original exception.
			LoggerRegistry.getDefaultLogger().e(TAG, "MeetingResponse (REQID:" + reqId + ") failed with EAS code:" + e.getCode());
			throw e;
		} finally {
			EasResponse.consumeContent(easResponse);
		}
	}

	@Override
	public EasSettingsResponse syncSettings(EasSettings easSettings, IAbortableHolder abortableHolder) throws IOException, EasException {
		EasResponse easResponse = null;
		try {
			// Unlike the other two commands, the body comes from EasSettingsSerializer instead of
			// being built inline.
			byte[] settingsRequestData = EasSettingsSerializer.serialize(easSettings);
			EasRequest request = EasHttpUtils.createPostHttpRequest(CMD_SETTINGS, settingsRequestData, mConnectionManager.getEasConnectionInfo());
			abortableHolder.setAbortable(request);

			easResponse = mConnectionManager.getEasConnector().sendRequest(request);
			EasHttpUtils.checkEasHttpResponseCode(easResponse.getCode());
			
			InputStream is = easResponse.getEntity().getInputStream();
			return new EasSettingsResponseParser().parse(is);
			
		} catch (EasException ex) {
			if (ex.getCode() == EasException.CODE_HTTP_BAD_REQUEST) {
				// a 400 response is logged and treated as no settings result
				LoggerRegistry.getDefaultLogger().w(TAG, "Failed sending device info to Exchange server. Server returned error 400");
				return null;
			}
			// Every other EAS code is rethrown; IOException is not caught in this method and
			// reaches the caller unlogged.
			throw ex;
		} finally {
			EasResponse.consumeContent(easResponse);
		}
	}

	@Override
	public ConnectionManager getConnectionManager() {
		return mConnectionManager;
	}
}
