/*
 * Keeps a group ID, member count and member list as inherited properties, which ContactParser
 * fills from a group response.
 */
package com.pelvitec.eas.contacts;

import com.pelvitec.eas.model.PropertyItem;

import java.util.List;

/**
 * Holds a contact group's id, member count and member list.
 */
public class ContactGroup
extends PropertyItem {

    public void setGroupId(Integer categoryId) {
        setProperty(GROUP_ID, categoryId);
    }

    public Integer getGroupId() {
        return getInteger(GROUP_ID);
    }

    /**
     * The count lives under the STATUS key, so this returns whatever setMemberCount last wrote
     * there.
     */
    public Integer getMemberCount() {
        return getInteger(STATUS);
    }

    public void setMemberCount(Integer memberCount) {
        setProperty(STATUS, memberCount);
    }

    public void setMembers(List memberList) {
        setProperty(MEMBERS,  memberList);
    }
}
