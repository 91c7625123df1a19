/*
 * Marker interface with no methods; ActivityTransport keeps one via setActivityObserver.
 */
package com.pelvitec.provisioning;

public interface ActivityObserver
{
}
