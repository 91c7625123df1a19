/*
 * Requests either a task for a destination or a download from a transport address and service,
 * each described by a FeedEntry.
 */
package com.pelvitec.transfer;

import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;

public interface DownloadRequester {
	Result requestTask(Object taskKey, short destination, FeedEntry info);

	Result requestDownload(TransportAddress address, byte serviceId, Object identifier, short messageType, FeedEntry info);
}
