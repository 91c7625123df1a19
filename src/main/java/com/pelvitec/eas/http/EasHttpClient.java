/*
 * DefaultHttpClient over the given pool and parameters that plugs in the EAS connection reuse and
 * keep-alive strategies.
 */
package com.pelvitec.eas.http;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class EasHttpClient extends DefaultHttpClient 
{
    public EasHttpClient(ClientConnectionManager connManager, HttpParams params)
    {
      super(connManager, params);
    }

	/**
	 * The library calls these factory hooks while it sets up the client, so the overrides apply to
	 * its requests.
	 */
	@Override
	protected ConnectionReuseStrategy createConnectionReuseStrategy()
	{
        return new EasConnectionReuseStrategy();		
	}
	
	protected ConnectionKeepAliveStrategy createConnectionKeepAliveStrategy()
	{
		return new EasKeepAliveStrategy();
	}    
}
