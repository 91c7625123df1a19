/*
 * Declares the ActiveSync operations that tasks call: moving an item, answering a meeting request
 * and syncing settings. Each takes an IAbortableHolder, which the implementation shown gives the
 * request before sending so a cancel can abort it; getConnectionManager exposes the connection in
 * use.
 */
package com.pelvitec.eas.service;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.ConnectionManager;
import com.pelvitec.eas.protocol.entity.EasMeetingResponse;
import com.pelvitec.eas.protocol.entity.EasMeetingResponseResponse;
import com.pelvitec.eas.protocol.entity.MoveItemDTO;
import com.pelvitec.eas.protocol.entity.MoveItemResponse;
import com.pelvitec.eas.protocol.entity.settings.EasSettings;
import com.pelvitec.eas.protocol.entity.settings.EasSettingsResponse;

import java.io.IOException;

public interface IActiveSyncService {
	MoveItemResponse moveItems(MoveItemDTO moveItemDTO, IAbortableHolder abortableHolder) throws IOException, EasException;
	EasMeetingResponseResponse sendMeetingResponse(EasMeetingResponse userResponse, IAbortableHolder abortableHolder) throws IOException, EasException;
	EasSettingsResponse syncSettings(EasSettings easSettings, IAbortableHolder abortableHolder) throws IOException, EasException;
	ConnectionManager getConnectionManager();
}
