/*
 * Builds and caches the server base URL from a scheme byte and a host. Subclasses add the query
 * for each request.
 */
package com.pelvitec.activesync.http;

/**
 * URL builder
 */
public abstract class UrlBuilder {

    private byte scheme;
    private String host;
    private String cachedUrl;

    public void setScheme(byte scheme) {
        // Each setter clears the cache so the next getUrl rebuilds the URL.
        cachedUrl = null;

        this.scheme = scheme;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        cachedUrl = null;

        this.host = host;
    }

    public String getUrl() {
        if (cachedUrl == null) {
            cachedUrl = buildUrl();
        }

        return cachedUrl;
    }

    private String buildUrl() {
        return ((scheme == 0) ? "http" : ((scheme == 2) ? "httpts" : "https"))
               + "://" + host + "/Microsoft-Server-ActiveSync";
    }

    public abstract String buildQuery(Request request);
}
