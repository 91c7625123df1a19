package com.pelvitec.c.endpoint;

/**
 * One packet for an endpoint: its content id (type), command id (subtype), the payload the
 * transport marshals and the token that identifies it in the delivery callbacks.
 */
public class Request {
    public final short type;
    public final short subtype;
    public final Object payload;
    public final Object id;

    public Request(short type, short subtype, Object payload, Object id) {
        this.type = type;
        this.subtype = subtype;
        this.payload = payload;
        this.id = id;
    }
}
