/*
 * Carries a status, headers and a response entity. Headers are looked up by name, and the entity
 * is closed through a static helper that tolerates null.
 */
package com.pelvitec.activesync.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * HttpResponse
 */
public class Response {

    private int status;
    /**
     * This stays null until the first addHeader call, so getHeaders can return null.
     */
    private List headers;
    private ResponseEntity entity;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List getHeaders() {
        return headers;
    }

    public ResponseEntity getEntity() {
        return entity;
    }

    public void setEntity(ResponseEntity entity) {
        this.entity = entity;
    }


    public void addHeader(HttpHeader header) {
        if (headers == null) {
            headers = new ArrayList();
        }

        headers.add(header);
    }

    /**
     * Names are matched ignoring case. It returns the first match in insertion order, or null when
     * there is no match or no headers at all.
     */
    public HttpHeader getHeader(String name) {
        if (headers != null) {
            for (Iterator it = headers.iterator(); it.hasNext();) {
                HttpHeader header = (HttpHeader) it.next();

                if (header.getName().equalsIgnoreCase(name)) {
                    return header;
                }
            }
        }

        return null;
    }

    /**
     * A null response, or one without an entity, does nothing here. Only a failure from the
     * entity's close is thrown.
     */
    public static void close(Response response) throws ConnectorException {
        if (response != null) {
            ResponseEntity entity = response.getEntity();

            if (entity != null) {
                entity.close();
            }
        }
    }

    @Override
    public String toString() {
        // Status 200 with no headers or entity prints EASRespose {code=200}. Each header is
        // appended using its own toString.
        StringBuilder sb = new StringBuilder();

        sb.append("EASRespose {")
                .append("code=").append(status);

        if (headers != null) {
            for (Iterator it = headers.iterator(); it.hasNext();) {
                sb.append(',').append(it.next());
            }
        }

        if (entity != null) {
            sb.append(',').append("entity=").append(entity);
        }

        sb.append('}');
        return sb.toString();
    }
}
