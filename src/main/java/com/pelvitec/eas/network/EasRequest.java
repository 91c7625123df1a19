/*
 * Holds one outgoing request, with its type, command, arguments, headers, body and connection
 * info, filled in by setters before it is sent. Cancelling goes through an aborter attached later,
 * so abort() does nothing until one is set.
 */
package com.pelvitec.eas.network;

import java.util.ArrayList;
import java.util.List;

public class EasRequest implements IAbortable {

    public final static byte TYPE_POST = 1;

    public final static byte TYPE_OPTIONS = 2;

    private byte mType;

    /**
     * Set by whatever carries out the request, so that abort() on the request reaches it.
     */
    private IAbortable mAborter;

    private String mCommand;

    private List<EasHeader> mHeaders;

    private EasEntity mEntity;

    private String mArgs;

    private ConnectionInfo mConnectionInfo;

    public EasRequest(byte type) {
        this.mType = type;
    }

    public EasRequest() {
        // The no-argument form builds a POST request.
        this(TYPE_POST);
    }

    public String getCommand() {
        return mCommand;
    }

    public void setCommand(String command) {
        this.mCommand = command;
    }

    public String getArgs() {
        return mArgs;
    }

    public void setArgs(String args) {
        this.mArgs = args;
    }

    public List<EasHeader> getHeaders() {
        return mHeaders;
    }
    
    /**
     * Replaces the whole list with the caller's list, including any headers added before.
     */
    public void setHeaders(List<EasHeader> headers) {
        mHeaders = headers;
    }

    /**
     * The list is made on first add, so getHeaders() returns null until a header is added or a
     * list is set.
     */
    public void addHeader(EasHeader header) {
        if (mHeaders == null) {
            mHeaders = new ArrayList<EasHeader>();
        }
        mHeaders.add(header);
    }

    public ConnectionInfo getConnectionInfo() {
        return mConnectionInfo;
    }

    public void setConnectionInfo(ConnectionInfo connectionInfo) {
        this.mConnectionInfo = connectionInfo;
    }

    public byte getType() {
        return mType;
    }

    public void setType(byte type) {
        this.mType = type;
    }

    public EasEntity getEntity() {
        return mEntity;
    }

    public void setEntity(EasEntity entity) {
        mEntity = entity;
    }

    public void setAborter(IAbortable aborter) {
        this.mAborter = aborter;
    }

    public void abort() {
        if (mAborter != null) {
            mAborter.abort();
        }
    }
}
