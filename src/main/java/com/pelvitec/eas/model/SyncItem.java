/*
 * Base item with three plain string fields: server id, parent id and message id. isRootParent
 * treats a null parent or the string "0" as the root, and toString prints the two ids.
 */
package com.pelvitec.eas.model;

public class SyncItem {

    private String serverId;

    private String parentId;
    private String messageId;

    public SyncItem() {
        super();
    }

    public SyncItem(String serverId) {
        super();
        setServerId(serverId);
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Subclasses can override this getter and its setter to keep the id elsewhere, as EmailMessage
     * does with its property map.
     */
    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public boolean isRootParent() {
        return parentId == null || "0".equals(parentId);
    }

    public String toString() {
        return new StringBuilder(128).append(">>>Item ServerId: ").append(getServerId()).
            append(" parentId: " + getParentId()).toString();
    }
}
