/*
 * Non-instantiable holder with no members; the private constructor blocks instances.
 */
package com.pelvitec.Z7.service.feed;

public class FeedHelper {
	private FeedHelper() {
	}
}
