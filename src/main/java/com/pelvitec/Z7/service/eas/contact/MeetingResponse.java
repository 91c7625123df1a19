package com.pelvitec.Z7.service.eas.contact;

/**
 * A meeting request waiting for the user's answer, stored per meeting uid (AccountStore): the
 * collection (folder) and the request id (server id of the request mail) that an EAS
 * MeetingResponse names, and the state of the answer.
 */
public class MeetingResponse {
    private final String uid;
    private final String collectionId;
    private final String requestId;
    private MeetingResponseState state;

    public MeetingResponse(String uid, String collectionId, String requestId) {
        this(uid, collectionId, requestId, MeetingResponseState.USER_RESPONSE_REQUIRED);
    }

    public MeetingResponse(String uid, String collectionId, String requestId, MeetingResponseState state) {
        this.uid = uid;
        this.collectionId = collectionId;
        this.requestId = requestId;
        this.state = state;
    }

    public String getUid() {
        return uid;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getRequestId() {
        return requestId;
    }

    public MeetingResponseState getState() {
        return state;
    }

    public void setState(MeetingResponseState state) {
        this.state = state;
    }

    // Names the store (AccountStoreImpl) reads and writes: key, server id, user name, status.
    public String getKey() {
        return uid;
    }

    public String getServerId() {
        return collectionId;
    }

    public String getUsername() {
        return requestId;
    }

    public MeetingResponseState getStatus() {
        return state;
    }
}
