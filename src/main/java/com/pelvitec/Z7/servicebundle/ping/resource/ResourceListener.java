/*
 * Receives each download outcome: saved path by URL, or failure with file name.
 */
package com.pelvitec.Z7.servicebundle.ping.resource;

public interface ResourceListener {
    public void onFetched(String url, String path);
    public void onFailed(String fileName, String url);
}
