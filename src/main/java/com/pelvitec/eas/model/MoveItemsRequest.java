package com.pelvitec.eas.model;

/**
 * Input of an EAS MoveItems command: the item's server id, its folder and the destination folder.
 */
public class MoveItemsRequest {
    private final String srcMsgId;
    private final String srcFldId;
    private final String dstFldId;

    public MoveItemsRequest(String srcMsgId, String srcFldId, String dstFldId) {
        this.srcMsgId = srcMsgId;
        this.srcFldId = srcFldId;
        this.dstFldId = dstFldId;
    }

    public String getSrcMsgId() {
        return srcMsgId;
    }

    public String getSrcFldId() {
        return srcFldId;
    }

    public String getDstFldId() {
        return dstFldId;
    }
}
