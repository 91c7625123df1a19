/*
 * Reads a tagged sync response into an ItemList of entries carrying name, phone, email and office
 * fields. parse checks the root tag, then descends through collection, summary, items and item
 * levels. Each level loops on nextTag until it returns 3 and skips tags it does not handle. All
 * levels write into the one ItemList passed down from parse, which also records the summary's
 * change count.
 */
package com.pelvitec.eas.sync;

import com.pelvitec.eas.protocol.parser.Parser;

import java.io.IOException;
import java.io.InputStream;

public class SyncParser extends Parser {

    /**
     * Created eagerly, so getItemList is non-null before parse runs, and repeated parse calls keep
     * adding to this same instance.
     */
    ItemList itemList = new ItemList();

    public ItemList getItemList() {
        return itemList;
    }

    public boolean parse(InputStream is) throws IOException {
    	setInput(is);
        // Any other first tag aborts with a message-less IOException before anything is added.
        if (nextTag(0) != 0x3C5) {
            throw new IOException();
        }
        while (nextTag(0) != 3) {
            if (tag == 0x3CD) {
                // parse collections
                if (itemList == null) {
                    itemList = new ItemList();
                }
                parseCollection(itemList);
            } else {
            	skipTag();
            }
        }
        // True only when items exist and fewer were kept than the change count, e.g. 3 items
        // against a count of 5. Entries dropped for lacking displayName or email also lower the
        // number kept.
        return itemList.items != null && itemList.items.size() < itemList.changeCount;
    }

    public void parseItem(ItemList itemList) throws IOException {
        String displayName = null;
        String firstName = null;
        String lastName = null;
        String workPhone = null;
        String homePhone = null;
        String mobilePhone = null;
        String email = null;
        String office = null;
        String alias = null;
        String title = null;
        String company = null;
        // A repeated tag overwrites the earlier value, so the last occurrence of each field wins.
        while (nextTag(0x3C7) != 3) {
            if (tag == 0x405) {
                displayName = getValue();
            } else if (tag == 0x40b) {
                firstName = getValue();
            } else if (tag == 0x40c) {
                lastName = getValue();
            } else if (tag == 0x406) {
                workPhone = getValue();
            } else if (tag == 0x40d) {
                homePhone = getValue();
            } else if (tag == 0x40e) {
                mobilePhone = getValue();
            } else if (tag == 0x40F) {
                email = getValue();
            } else if (tag == 0x407) {
                office = getValue();
            } else if (tag == 0x400) {
                alias = getValue();
            } else if (tag == 0x408) {
                title = getValue();
            } else if (tag == 0x409) {
                company = getValue();
            } else {
            	skipTag();
            }
        }
        // Items missing either displayName or email are dropped without error. The other fields
        // may be null.
        if (displayName != null && email != null) {
            // The first argument is always 0L, and fields whose tags never appeared stay null.
            itemList.addItem(0L, displayName, firstName, lastName, workPhone, homePhone, mobilePhone,  email, office, alias, title, company);
        }
    }

    public void parseItems(ItemList itemList) throws IOException {
        while (nextTag(0x3C7) != 3) {
            if (tag == 0x3CF) {
                parseItem(itemList);
            } else {
            	skipTag();
            }
        }
    }

    public void parseCollection(ItemList itemList) throws IOException {
        while (nextTag(0x3CD) != 3) {
            if (tag == 0x3C7) {
                // parse Summary
                parseSummary(itemList);
            } else {
            	skipTag();
            }
        }
    }

    public void parseSummary(ItemList itemList) throws IOException {
        while (nextTag(0x3C7) != 3) {
            if (tag == 0x3CE) {
                // parse items
                parseItems(itemList);
            } else if (tag == 0x3CB) {
            	skipTag();
            } else if (tag == 0x3D0) {
                // obtain number of changes
                itemList.changeCount = getValueInt();
            } else {
            	skipTag();
            }
        }
    }
}
