/*
 * Keeps lists of tagged field entries and builds small positional entries for contact data.
 * addField finds or creates an entry whose tags equal the given set and stores a label and weight
 * in it. The static factories fill fresh entries slot by slot. newNamedEntry goes through
 * ContactRecord.setField instead.
 */
package com.pelvitec.contact2;

import com.pelvitec.util.FeedEntry;

import java.util.ArrayList;
import java.util.List;

public class ContactFieldSet extends FeedEntry {

    public ContactFieldSet() {
    }

    public ContactFieldSet(FeedEntry feedEntry) {
        super(feedEntry);
    }

    /**
     * Looks up the list at varIndex and reuses the first entry whose slot-0 tags hold the same tag
     * set, or appends a new entry holding tagList. Either way, slot 2 gets the weight and slot 1
     * gets the label. So calling again with equal tags overwrites the label and weight, and adds
     * no second entry.
     */
    public void addField(int varIndex, Object label, int weight, TagList tagList) {
        List supportedFields = (List)getValue(varIndex);
        FeedEntry fieldEntry = null;
        if (supportedFields != null) {
            for (int i = 0; i < supportedFields.size(); i++) {
                FeedEntry fe = (FeedEntry)supportedFields.get(i);
                Object ol = fe.getValue(0);
                TagList tl;
                // Slot 0 may hold a TagList, a single String tag or a raw List of tags, so it is
                // turned into a TagList before comparing. Any other type throws.
                if (ol instanceof TagList) {
                    tl = (TagList)ol;
                } else if (ol instanceof String) {
                    tl = new TagList((String)ol);
                } else if (ol instanceof List) {
                    tl = new TagList((List)ol);
                } else {
                    throw new RuntimeException(
                        "addSupportedField: unknown parameter type: " +
                        ol.getClass().getName()
                    );
                }
                if (tl.matchesTags(tagList)) {
                    fieldEntry = fe;
                    break;
                }
            }
        } else {
            // If nothing is stored at varIndex yet, a new empty list is stored there, so the new
            // entry created below lands in the record.
            supportedFields = new ArrayList();
            setValue(varIndex, supportedFields);
        }
        if (fieldEntry == null) {
            fieldEntry = new FeedEntry();
            fieldEntry.setValue(0, tagList);
            supportedFields.add(fieldEntry);
        }
        fieldEntry.setValue(2, new Integer(weight));
        fieldEntry.setValue(1, label);
    }

    public static Object newFiveFieldEntry(String cn, String cr, String cu, String jo, String jt) {
        FeedEntry fe = new FeedEntry();
        fe.setValue(0, cn);
        fe.setValue(1, cr);
        fe.setValue(2, cu);
        fe.setValue(3, jo);
        fe.setValue(4, jt);
        return fe;
    }

    /**
     * gt goes into slot 0 and cu into slot 1, the reverse of the parameter order.
     */
    public static Object newTwoFieldEntry(String cu, String gt) {
        FeedEntry fe = new FeedEntry();
        fe.setValue(1, cu);
        fe.setValue(0, gt);
        return fe;
    }

    public static Object newSevenFieldEntry(String ft, String gn, String gp, String sn, String gv, String nu, String ad) {
        FeedEntry fe = new FeedEntry();
        fe.setValue(0, ft);
        fe.setValue(1, gn);
        fe.setValue(2, gp);
        fe.setValue(3, sn);
        fe.setValue(4, gv);
        fe.setValue(5, nu);
        fe.setValue(6, ad);
        return fe;
    }

    /**
     * The record's field 0 ends up as a one-pair list [TagEntry, name], created through getField
     * and PairedValues.setValue.
     */
    public static ContactRecord newNamedEntry(String name) {
        ContactRecord fs = new ContactRecord();
        fs.setField(0, name);
        return fs;
    }

}
