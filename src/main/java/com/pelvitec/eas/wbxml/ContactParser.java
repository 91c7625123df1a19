/*
 * Builds one ContactGroup from a group response stream. parseContactGroup checks the root tag and
 * dispatches on top-level tags. The private helpers each loop on nextTag until it returns 3,
 * descending through the group-id and nested member sections until member name strings are
 * collected, and skip any tag they do not handle.
 */
package com.pelvitec.eas.wbxml;

import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.eas.contacts.ContactGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple parser to handle Group-related responses. It reads the member
 * count, the group ID and the list of member name strings.
 *
 */
public class ContactParser
extends Parser {

    public ContactGroup parseContactGroup(InputStream in) throws IOException {
    	setInput(in);

        // A first tag other than 0x485 throws IOException. Otherwise a group is returned even when
        // no known tag follows, with its properties left unset.
        if (nextTag(0) != 0x485) {
            throw new IOException();
        }

        ContactGroup group = new ContactGroup();
        while (nextTag((int)0) != 3) {
            if (tag == 0x486) {
                // At top level 0x486 carries the member count, while inside the 0x496 section the
                // same tag carries the group ID.
                group.setMemberCount(getValueInt());
            } else if (tag == 0x496) {
                parseGroupId(group);
            } else if (tag == 0x49d) {
                parseMemberSection(group);
            } else {
                // skip unrecognized tags
            	skipTag();
            }
        }
        return group;
    }

    private void parseGroupId(ContactGroup group) throws IOException {
        while (nextTag(0x496) != 3) {
            if (tag == 0x486) {
                group.setGroupId(getValueInt());
            } else {
            	skipTag();
            }
        }
    }

    private void parseMemberSection(ContactGroup group) throws IOException {
        while (nextTag(0x49d) != 3) {
            if (tag == 0x487) {
                parseMemberEntries(group);
            } else {
            	skipTag();
            }
        }
    }

    private void parseMemberEntries(ContactGroup group) throws IOException {
        while (nextTag(0x487) != 3) {
            if (tag == 0x49e) {
                parseMemberList(group);
            } else {
            	skipTag();
            }
        }
    }

    private void parseMemberList(ContactGroup group) throws IOException {
        List list = null;

        while (nextTag(0x49e) != 3) {
            if (tag == 0x49f) {
            	// Created lazily, so setMembers is called only when at least one member value was
            	// read; an empty member list leaves MEMBERS untouched.
            	if (list == null) {
                    list = new ArrayList();
            	}
                list.add(getValue());
            } else {
            	skipTag();
            }
        }

        if (list != null) {
        	group.setMembers(list);
        }
    }
}
