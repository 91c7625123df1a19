/*
 * Message columns with their database names. toString returns the column name, so to.toString() is
 * "_to" rather than "to", and constants can go straight into query strings.
 */
package com.pelvitec.Z7.app.email;

public enum EmailColumn {

    // Ids.
    id("_id"),
    folderId("folder_id"),

    // message properties
    subject("subject"),
    to("_to"),
    body("body"),
    delivered("delivery_time"),
    cc("cc"),
    bcc("bcc"),
    originalMessageAction("org_action"),
    originalMessageId("org_id"),
    hasAttachments("has_attachments"),
    importance("importance");

    EmailColumn(String columnName) {
        this.columnName = columnName;
    }

    public String toString() {
        return columnName;
    }

    private final String columnName;
}
