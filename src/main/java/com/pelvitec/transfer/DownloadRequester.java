package com.pelvitec.transfer;

import com.pelvitec.core.FeedEntry;
import com.pelvitec.core.Result;
import com.pelvitec.net.Z7Address;

/**
 * Sends task and download requests and returns the request Result.
 */
public interface DownloadRequester {
	Result requestTask(Object taskKey, short destination, FeedEntry info);

	Result requestDownload(Z7Address address, byte serviceId, Object identifier, short messageType, FeedEntry info);
}
