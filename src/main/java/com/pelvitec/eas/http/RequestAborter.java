/*
 * Callback handed to a Request; invoking it logs, when the connector has a logger, and aborts the
 * matching HTTP request while it runs.
 */
package com.pelvitec.eas.http;

import com.pelvitec.activesync.http.Callback;

import org.apache.http.client.methods.HttpRequestBase;

class RequestAborter implements Callback
{
	final HttpRequestBase request;
	final ApacheHttpEasConnector outer;

	RequestAborter(ApacheHttpEasConnector outer, HttpRequestBase request)
	{
		this.outer = outer;
		this.request = request;
	}

	@Override
	public void invoke()
	{
		if(outer.logger != null) 
			outer.logger.debug("ApacheHttpClientEasConnector", "aborting pending HTTP request");
		request.abort();
	}
	
}
