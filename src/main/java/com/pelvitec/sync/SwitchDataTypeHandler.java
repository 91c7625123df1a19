/*
 * Reads a sync item according to the short data type fixed at construction, to build its display
 * text or to empty it. Both methods first check gcCount: when it is 1 the item is treated as a
 * TextItem whatever the data type, otherwise a switch on the data type picks the wrapper class.
 * When gcCount is not 1, deleteContent clears content only for types 256, 257 and 258; types 281,
 * 282 and 283 are only validated, and any other type gives false.
 */
package com.pelvitec.sync;

import com.pelvitec.setting.EmailSettings;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.Z7.service.im.ImContactInfo;
import com.pelvitec.contact2.ContactRecord;
import com.pelvitec.contact2.PairedValues;
import com.pelvitec.text.LabelProvider;

/**
 * This class facilitate decoding the content of a DataItem based
 * on the DataType
 */
public class SwitchDataTypeHandler implements DataTypeHandler {
    /**
     * Returned by getDataType and used as the switch key in both methods.
     */
    short dataType;

    public SwitchDataTypeHandler(short dataType) {
        this.dataType = dataType;
    }

    @Override
    public short getDataType() {
        return dataType;
    }

    @Override
    public String getDisplayText(SyncItemData item, int gcCount) {
        // A null item returns null without building any wrapper.
        String text = null;

        if (item != null) {
            if (gcCount == 1) {
                text = new TextItem(item).getText();
            } else {
                switch (dataType) {
                    case 256: {

                        Mail m = new Mail(item);
                        text = m.getShortSubject();
                        // When either the short or the full subject is missing, a read-state
                        // marker replaces the text, so type 256 never yields null.
                        if ((text == null) || (m.getSubject() == null)) {
                            text = (m.isUnread() == true) ? "(unread)" : "(read)";
                        }
                        break;
                    }

                    case 257: {
                        text = new CalendarItem(item).getDisplaySubject();
                        break;
                    }

                    case 258: {

                        ContactRecord contact = new ContactRecord(item);
                        // Contact text is chosen in order: the first value of field 0, then a
                        // non-empty string at entry 0 of field 7, then the literal "<null>"; each
                        // earlier match breaks out of the case.
                        if (contact.hasField(0)) {
                            PairedValues first = contact.toField(0);

                            if (first.hasFirst()) {
                                text = (String) first.getFirst();
                                break;
                            }
                        }
                        if ((contact.isFieldSet(7)) && (contact.getFieldValue(7) != null)) {
                            FeedEntry email = (FeedEntry) contact.getFieldValue(7);

                            // An empty string at entry 0 is skipped, so a contact whose only value
                            // is empty falls through to "<null>".
                            if ((email.has(0) == true)
                                    && (email.get(0) != null)
                                    && (((String) email.get(0)).length() > 0)) {
                                text = (String) email.get(0);
                                break;
                            }
                        }
                        text = "<null>";
                        break;
                    }

                    case 281: {
                        text = new LabelProvider(item).getLabel();
                        break;
                    }

                    case 282: {
                        text = new EmailSettings(item).getDisplayName();
                        break;
                    }

                    case 283: {
                        text = new ImContactInfo(item).getPresence();
                        break;
                    }

                    default: {
                        // An unknown type yields a message naming the type number rather than
                        // null.
                        text = "Wrong datatype " + dataType;
                        break;
                    }
                }
            }
        }

        return text;
    }

    @Override
    public boolean deleteContent(SyncItemData item, int gcCount) {
        boolean result;

        if (gcCount == 1) {
            // With gcCount 1 the TextItem is only validated, not cleared, whatever the data type.
            result = new TextItem(item).validate();
        } else {
            switch (dataType) {
                case 256: {
                    // For 256, 257 and 258 the result is the validation outcome of the emptied
                    // wrapper.
                    Mail m = new Mail(item);
                    m.clear();
                    result = m.validate();
                    break;
                }

                case 257: {
                    CalendarItem cal = new CalendarItem(item);
                    cal.clear();
                    result = cal.validate();
                    break;
                }

                case 258: {
                    ContactRecord localContact = new ContactRecord(item);
                    localContact.clear();
                    result = localContact.validate();
                    break;
                }

                case 281: {
                    LabelProvider label = new LabelProvider(item);
                    result = label.validate();

                    break;
                }

                case 282: {
                    EmailSettings setting = new EmailSettings(item);
                    result = setting.validate();
                    break;
                }

                case 283: {
                    ImContactInfo info = new ImContactInfo(item);
                    result = info.validate();
                    break;
                }

                default: {
                    // An unrecognised type reports failure without touching the item.
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
}
