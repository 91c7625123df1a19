/*
 * Holds the result of one request, with its status code, headers and input body, filled in by
 * setters. Headers are kept in arrival order and looked up by name.
 */
package com.pelvitec.eas.network;

import java.util.ArrayList;
import java.util.List;

public class EasResponse {

    /**
     * Stays 0 until setCode is called.
     */
    private int mCode;

    private List<EasHeader> mHeaders;

    private EasInputEntity mEntity;

    public EasResponse() {
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public List<EasHeader> getHeaders() {
        return mHeaders;
    }

    public void setHeaders(List<EasHeader> headers) {
        this.mHeaders = headers;
    }

    public EasInputEntity getEntity() {
        return mEntity;
    }

    public void setEntity(EasInputEntity entity) {
        this.mEntity = entity;
    }

    public void addHeader(EasHeader header) {
        if (mHeaders == null) {
            mHeaders = new ArrayList<EasHeader>();
        }
        mHeaders.add(header);
    }

    /**
     * Names are compared case-insensitively and the first match wins, e.g. "content-type" finds
     * "Content-Type"; null comes back when there are no headers or no match, and every stored
     * header must have a non-null name.
     */
    public EasHeader getHeaderByName(String name) {
        if (mHeaders != null) {
            for (EasHeader header : mHeaders) {
                if (header.getName().equalsIgnoreCase(name)) { return header; }
            }
        }
        return null;
    }

    /**
     * Static and null-tolerant, so it can be called on a response that may be null or have no
     * body; only the entity's own consumeContent can throw.
     */
    public static void consumeContent(EasResponse resp) throws EasConnectorException {
        if (resp != null) {
            EasInputEntity entity = resp.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Headers and entity are appended only when present, so an empty response prints just its
        // code.
        sb.append("EASRespose {").append("code=").append(mCode);
        if (mHeaders != null) {
            for (EasHeader header : mHeaders) {
                sb.append(',').append(header);
            }
        }
        if (mEntity != null) {
            sb.append(',').append("entity=").append(mEntity);
        }
        sb.append('}');
        return sb.toString();
    }
}
