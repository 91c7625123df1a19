/*
 * Allows at most 8 pooled connections for every route, whatever the host.
 */
package com.pelvitec.eas.http;

import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;

final class MaxConnPerRouteLimit implements ConnPerRoute
{	
	public int getMaxForRoute(HttpRoute route)
	{
		return 8;
	}
	
}
