/*
 * Holds one outgoing request: its command, headers, body, URL builder and a version byte that
 * defaults to 1. It also works as an abort switch. invoke is forwarded to whatever callback the
 * connection sets, and an abort that arrives before that callback is remembered.
 */
package com.pelvitec.activesync.http;

import java.util.ArrayList;
import java.util.List;

/**
 * HttpRequest
 */
public class Request implements Callback {

    private UrlBuilder urlBuilder;
    private String command;
    private String deviceId;
    /**
     * This stays null until the first addHeader call, so getHeaders may return null.
     */
    private List headers;
    private Entity entity;
    private Callback callback;
    private byte version;
    private boolean aborted;

    public Request(byte version) {
        this.version = version;
    }

    public Request() {
        this((byte) 1);
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List getHeaders() {
        return headers;
    }

    public void addHeader(HttpHeader header) {
        if (headers == null) {
            headers = new ArrayList();
        }

        headers.add(header);
    }

    public UrlBuilder getUrlBuilder() {
        return urlBuilder;
    }

    public void setUrlBuilder(UrlBuilder urlBuilder) {
        this.urlBuilder = urlBuilder;
    }

    public byte getVersion() {
        return version;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    /**
     * Synchronized with invoke, so an abort cannot slip in between storing the callback and
     * checking the flag.
     */
    public synchronized void setCallback(Callback callback) {
        this.callback = callback;
        // An abort that came while the request was being prepared (a task cancelled before its
        // connection set the callback) reaches the request now, before it is sent.
        if (aborted && callback != null) {
            callback.invoke();
        }
    }

    public synchronized void invoke() {
        // The flag stays set, so a later setCallback still forwards the abort. Each call here
        // forwards it again.
        aborted = true;
        if (callback != null) {
            callback.invoke();
        }
    }
}
