package com.pelvitec.eas.sync;

import com.pelvitec.eas.protocol.parser.Parser;

import java.io.IOException;
import java.io.InputStream;

public class SyncParser extends Parser {

    /**
     * Package-visible and reused across parse calls, so items from several documents accumulate in
     * the same list.
     */
    ItemList itemList = new ItemList();

    public ItemList getItemList() {
        return itemList;
    }

    public boolean parse(InputStream is) throws IOException {
    	setInput(is);
        // The document must open with tag 0x3C5. Anything else fails with an IOException that has
        // no message.
        if (nextTag(0) != 0x3C5) {
            throw new IOException();
        }
        // Each level loops until nextTag returns 3. Unrecognised children are skipped whole with
        // skipTag.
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
        // True only when items exist and fewer were collected than the change count read from tag
        // 0x3D0.
        return itemList.items != null && itemList.items.size() < itemList.changeCount;
    }

    public void parseItem(ItemList itemList) throws IOException {
        String appData1 = null;
        String appData2 = null;
        String appData3 = null;
        String appData4 = null;
        String appData5 = null;
        String appData6 = null;
        String appData7 = null;
        String appData8 = null;
        String appData9 = null;
        String appData10 = null;
        String appData11 = null;
        // A field that repeats within one item keeps its last value.
        while (nextTag(0x3C7) != 3) {
            if (tag == 0x405) {
                appData1 = getValue();
            } else if (tag == 0x40b) {
                appData2 = getValue();
            } else if (tag == 0x40c) {
                appData3 = getValue();
            } else if (tag == 0x406) {
                appData4 = getValue();
            } else if (tag == 0x40d) {
                appData5 = getValue();
            } else if (tag == 0x40e) {
                appData6 = getValue();
            } else if (tag == 0x40F) {
                appData7 = getValue();
            } else if (tag == 0x407) {
                appData8 = getValue();
            } else if (tag == 0x400) {
                appData9 = getValue();
            } else if (tag == 0x408) {
                appData10 = getValue();
            } else if (tag == 0x409) {
                appData11 = getValue();
            } else {
            	skipTag();
            }
        }
        // Items missing either appData1 or appData7 are dropped without error. The other fields
        // may be null.
        if (appData1 != null && appData7 != null) {
            itemList.addItem(0L, appData1, appData2, appData3, appData4, appData5, appData6,  appData7, appData8, appData9, appData10, appData11);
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
