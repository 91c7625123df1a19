/*
 * Callback that receives a MoveItems result with a separate status value.
 */
package com.pelvitec.eas.service.response;

import com.pelvitec.eas.protocol.entity.MoveItemResponse;

public interface IEasMoveItemsResponseHandler {
	void handleEasReponse(MoveItemResponse moveItemResponse, int status);
}
