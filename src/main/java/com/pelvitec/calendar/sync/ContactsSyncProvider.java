/*
 * Converts contact sync data between WBXML tag streams and PropertyBag items, in both directions.
 * Incoming commands go from readCommands to the add, change or delete reader, then through
 * readItem to readItemFields, which maps each field tag to one slot setter. readResponse instead
 * routes server replies under tags 7, 8 and 9 into SyncResponses. Outgoing changes go from
 * writeRequest to writeItem, which writes every slot under the tag readItemFields reads it from.
 * The extended flag, fixed at construction, picks the announced tag table and whether the body
 * travels as plain tag 73 or nested in tag 1098.
 */
package com.pelvitec.calendar.sync;

import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.model.PropertyBag;
import com.pelvitec.eas.model.PropertyNode;
import com.pelvitec.eas.model.SimplePropertyNode;
import com.pelvitec.eas.model.SyncChanges;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncResponses;
import com.pelvitec.eas.model.TextNode;
import com.pelvitec.eas.wbxml.CaptureBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactsSyncProvider extends SyncBase {

    /**
     * Holds 50 tags, which SyncTarget sends as empty tags on a folder's first request, before a
     * sync key exists.
     */
    private static final int[] TAGS;

    /**
     * Holds TAGS followed by tag 73, built in the static block below.
     */
    private static final int[] TAGS_EXTENDED;
    

    static {

        TAGS = new int[] {
                69, 70, 71, 72, 76, 77, 83, 119, 78, 90, 91, 92, 93, 82, 94, 95, 106, 97, 98, 102,
                103, 96, 99, 100, 101, 107, 117, 89, 109, 110, 84, 111, 112, 81, 114, 118, 79, 105, 116, 80, 113, 104, 115,
                87, 775, 776, 777, 778, 779, 781
        };

        // Sized one larger than TAGS, so after all 50 entries are copied, index 50 is left for tag
        // 73.
        TAGS_EXTENDED = new int[TAGS.length + 1];

        System.arraycopy(TAGS, 0, TAGS_EXTENDED, 0, TAGS.length);

        // The extended table also announces the body tag
        TAGS_EXTENDED[TAGS_EXTENDED.length - 1] = 73;
    }
    
    /**
     * Selects the tag table and how the contact body is encoded.
     */
    private boolean extended;

    

    /**
     * SyncTarget passes its legacy-mode setting here. Nothing shown changes the flag later, so one
     * instance handles the body the same way for reading and writing.
     */
    public ContactsSyncProvider(boolean extended) {

        this.extended = extended;

    }

    /**
     * Both choices are shared static arrays, returned without copying.
     */
    @Override
    public int[] getTagTable() {

        return this.extended ? TAGS_EXTENDED : TAGS;

    }


    /**
     * Reads the children of tag 22 until advance returns 3. Tag 7 becomes a new item, 8 an updated
     * item and 9 one or more deletions; any other child is skipped whole. This mirrors
     * writeRequest, which writes the same three kinds inside tag 22.
     */
    @Override
    public void readCommands(SyncChanges changes) throws IOException {

        while (advance(22) != 3) {

            switch (tag) {

                case 7:
                    readAddCommand(changes);
                    break;

                case 8:
                    readChangeCommand(changes);
                    break;

                case 9:
                    readDeleteCommand(changes);
                    break;

                default:
                    skip();
                    break;
            }

        }

    }
    
    /**
     * Reads one add or change element up to closingTag, taking the server id from tag 13 and the
     * fields from tag 29. The id is handed to readItemFields when tag 29 is met, so tag 13 must
     * come first; otherwise the bag gets a null id. Returns null when no tag 29 appears.
     */
    private PropertyBag readItem(int closingTag, SyncChanges changes) throws IOException {

        PropertyBag item = null;
        String serverId = null;
        
        while (advance(closingTag) != 3) {

            switch (tag) {

                case 13:
                    serverId = readText();
                    break;

                case 29:
                    item = readItemFields(serverId);
                    break;

                default:
                    skip();
                    break;
            }
        }
        // Only a parsed item gets the folder id of the changes being filled.
        if (item != null) {
            // Set folder ID
            item.setParentId(changes.getFolderId());
        }

        return item;

    }
    
    /**
     * The item is recorded as new only if tag 29 was present; otherwise the element is consumed
     * and dropped.
     */
    private void readAddCommand(SyncChanges changes) throws IOException {

        PropertyBag item = readItem(7, changes);
        if (item != null) {
            changes.addNewItem(item);
        }
    }

    /**
     * Works like readAddCommand, but closes on tag 8 and records the item as updated.
     */
    private void readChangeCommand(SyncChanges changes) throws IOException {

        PropertyBag item = readItem(8, changes);
        if (item != null) {
            changes.addUpdatedItem(item);
        }

    }
    
    /**
     * Each tag 13 inside tag 9 yields its own deletion. For example, a delete element with two ids
     * records two bags that hold only an id.
     */
    void readDeleteCommand(SyncChanges changes) throws IOException {
        
        while (advance(9) != 3) {

            switch (tag) {

                case 13:
                    // We just set serverId in item
                    changes.addDeletedItem(new PropertyBag(readText()));
                    break;

                default:
                    skip();
                    break;
            }
        }
    }
    
    
    /**
     * Builds a bag with the given id and fills it from the children of tag 29. Each known tag maps
     * to one slot or list. A tag seen twice calls its setter again with the later value, and
     * unknown tags and tag 123 are skipped whole. The bag is returned even if no field was set.
     */
    private PropertyBag readItemFields(String id) throws IOException {

        PropertyBag item = new PropertyBag(id);
        
        // Contact fields by WBXML tag
        while (advance(29) != 3) {

            switch (tag) {

                case 69:
                    item.setSlot55(readText());
                    break;

                case 70:
                    item.setSlot46(readText());
                    break;

                case 71:
                    item.setSlot23(readText());
                    break;

                case 72:
                    item.setSlot56(readText());
                    break;

                // Category names sit under tag 85, each in a tag 86, and are passed to setListTwo
                // as a new list.
                case 85: {
                    ArrayList<String> categories = new ArrayList<String>();
                    readCategories(categories);
                    item.setListTwo(categories);
                }
                    break;

                case 76:
                    item.setSlot12(readText());
                    break;

                case 77:
                    item.setSlot27(readText());
                    break;

                case 78:
                    item.setSlot28(readText());
                    break;

                case 79:
                    item.setSlot29(readText());
                    break;

                case 80:
                    item.setSlot30(readText());
                    break;

                case 81:
                    item.setSlot31(readText());
                    break;

                case 82:
                    item.setSlot14(readText());
                    break;

                case 83:
                    item.setSlot11(readText());
                    break;

                case 779:
                    item.setSlot15(readText());
                    break;

                case 103:
                    item.setSlot18(readText());
                    break;

                case 96:
                    item.setSlot17(readText());
                    break;

                case 97:
                    item.setSlot32(readText());
                    break;

                case 98:
                    item.setSlot33(readText());
                    break;

                case 99:
                    item.setSlot34(readText());
                    break;

                case 89:
                    item.setSlot06(readText());
                    break;

                case 90:
                    item.setSlot49(readText());
                    break;

                case 91:
                    item.setSlot08(readText());
                    break;

                case 92:
                    item.setSlot09(readText());
                    break;

                case 93:
                    item.setSlot10(readText());
                    break;

                case 94:
                    item.setSlot04(readText());
                    break;

                case 95:
                    item.setSlot01(readText());
                    break;

                case 104:
                    item.setSlot07(readText());
                    break;

                case 105:
                    item.setSlot02(readText());
                    break;

                case 106:
                    item.setSlot03(readText());
                    break;

                case 84:
                    item.setSlot19(readText());
                    break;

                case 100:
                    item.setSlot35(readText());
                    break;

                case 101:
                    item.setSlot36(readText());
                    break;

                case 107:
                    item.setSlot16(readText());
                    break;

                case 782:
                    item.setSlot13(readText());
                    break;

                case 109:
                    item.setSlot37(readText());
                    break;

                case 110:
                    item.setSlot38(readText());
                    break;

                case 111:
                    item.setSlot39(readText());
                    break;

                case 112:
                    item.setSlot40(readText());
                    break;

                case 113:
                    item.setSlot41(readText());
                    break;

                case 120:
                    item.setSlot42(readText());
                    break;

                case 121:
                    item.setSlot43(readText());
                    break;

                case 122:
                    item.setSlot44(readText());
                    break;

                case 118:
                    item.setSlot50(readText());
                    break;

                case 117:
                    item.setSlot05(readText());
                    break;

                case 102:
                    item.setSlot22(readText());
                    break;

                case 108:
                    item.setSlot51(readText());
                    break;

                case 781:
                    item.setSlot45(readText());
                    break;

                case 780:
                    item.setSlot54(readText());
                    break;

                // Tag 87 wraps one tag 88 per value, stored with setListOne; writeItem writes
                // listOne back under 87 only when it is non-empty.
                case 87: {
                    ArrayList<String> emails = new ArrayList<String>();
                    readStringList(emails);
                    item.setListOne(emails);
                }
                    break;

                case 114:
                    item.setSlot20(readText());
                    break;

                case 778:
                    item.setSlot47(readText());
                    break;

                case 123:
                    skip();
                    break;

                case 116:
                    item.setSlot48(readText());
                    break;

                case 115:
                    item.setSlot21(readText());
                    break;

                case 773:
                    item.setSlot52(readText());
                    break;

                case 119:
                    item.setSlot57(readText());
                    break;

                case 124:
                    item.setSlot58(readText());
                    break;

                case 775:
                    item.setSlot24(readText());
                    break;

                case 776:
                    item.setSlot25(readText());
                    break;

                case 777:
                    item.setSlot26(readText());
                    break;

                case 774:
                    item.setSlot53(readText());
                    break;

                // In extended mode the body arrives as plain text under tag 73. Otherwise tag 73
                // is skipped, so only the tag 1098 form can set slot59.
                case 73: {
                    if (extended) {
                        item.setSlot59(readText());
                    } else {
                        skip();
                    }
                }
                    break;

                // Outside extended mode the body is nested as tag 1098 containing tag 1099, and
                // extended mode skips this form. A missing 1099 leaves slot59 unchanged instead of
                // setting it to null.
                case 1098: {
                    if (!extended) {
                        // Syntax: <Body><Data>TEXT
                        String body = readOptionalValue();
                        if (body != null) {
                            item.setSlot59(body);
                        }
                    } else {
                        skip();
                    }
                }
                    break;

                default:
                    skip();
                    break;
            }
        }

        return item;

    }
    /**
     * Fill a list with categories.
     */
    private void readCategories(List<String> value) throws IOException {
        // Adds one entry per tag 86 in stream order, keeping duplicates.
        while (advance(85) != 3) {
            switch (tag) {

                case 86:
                    value.add(readText());
                    break;

                default:
                    skip();
                    break;
            }
        }
    }
    /**
     * Fill list with string.
     */
    private void readStringList(List<String> values) throws IOException {
        // Adds one entry per tag 88 in stream order, keeping duplicates.
        while (advance(87) != 3) {
            switch (tag) {

                case 88:
                    values.add(readText());
                    break;

                default:
                    skip();
                    break;
            }
        }
    }

    /**
     * Reads any optional <Data> value.
     */
    private String readOptionalValue() throws IOException {
        // Stays null unless a tag 1099 appears; if there are several, the last one wins.
        String value = null;
        while (advance(1098) != 3) {
            switch (tag) {
                case 1099:
                    value = readText();
                    break;

                default:
                    skip();
                    break;
            }
        }
        return value;
    }


    /**
     * Reads server replies inside tag 6. Tag 7 elements go through readContactEntry to addAdd, tag
     * 8 through readCalendarEntry to addChange, and tag 9 through readEmailEntry to addDeletion.
     * Other children are skipped.
     */
    @Override
    public void readResponse(SyncResponse result) throws IOException {

        SyncResponses response = result.getChanges();
        while (advance(6) != 3) {
            if (tag == 7) {

                readContactEntry(response);

            } else if (tag == 8) {

                readCalendarEntry(response);

            } else if (tag == 9) {

                readEmailEntry(response);

            } else {

                skip();

            }
        }

    }

    /**
     * Takes tag 12 as the message id, 13 as the text and 14 as an integer status. The node is
     * added even when none of them appeared.
     */
    public void readContactEntry(SyncResponses response) throws IOException {

        TextNode change = new TextNode();

        while (advance(7) != 3) {
            switch (tag) {
                case 12:
                    change.setMessageId(readText());
                    break;

                case 13:
                    change.setText(readText());
                    break;
                    
                case 14:
                    change.setStatus(readInt());
                    break;

                default:
                    skip();
                    break;
            }
        }

        response.addAdd(change);
    }

    /**
     * Tag 13 goes to the node's value and tag 14 to its status. The node is recorded with
     * addChange once tag 8 closes.
     */
    private void readCalendarEntry(SyncResponses response) throws IOException {

        SimplePropertyNode change = new SimplePropertyNode();

        while (advance(8) != 3) {
            switch (tag) {
                case 13:
                    change.setValue(readText());
                    break;
                    
                case 14:
                    change.setStatus(readInt());
                    break;

                default:
                    skip();
                    break;
            }
        }

        response.addChange(change);

    }

    /**
     * Tag 13 goes to the server id and tag 14 to the status. The node is recorded with addDeletion
     * once tag 9 closes.
     */
    private void readEmailEntry(SyncResponses response) throws IOException {

        PropertyNode change = new PropertyNode();

        while (advance(9) != 3) {
            switch (tag) {
                case 13:
                    change.setServerId(readText());
                    break;
                    
                case 14:
                    change.setStatus(readInt());
                    break;

                default:
                    skip();
                    break;
            }
        }

        response.addDeletion(change);

    }


    /**
     * Writes one tag 22 holding, in this order, a tag 9 per deletion, a tag 7 per new item and a
     * tag 8 per updated item. Deletions and updates without a server id are logged and left out.
     * New items are keyed by their message id under tag 12. The raw casts assume every new and
     * updated item is a PropertyBag.
     */
    @Override
    public void writeRequest(CaptureBuffer output, SyncChanges changes) throws IOException {

        output.startTag(22);

        for (SyncItem item : changes.getDeletedItems()) {

            String id = item.getServerId();

            if (id != null) {

                // A delete element carries only tag 13 and is closed right here.
                output.startTag(9).writeTag(13, id).endTag();

            } else {
                LoggerRegistry.getDefaultLogger().error("ContactsSyncProvider", "DELETE: ServerId is null for item " + item);
            }
        }

        for (PropertyBag item : (List<PropertyBag>) (List) changes.getNewItems()) {

            // Tag 7 is opened here but closed at the end of writeItem.
            output.startTag(7).writeTag(12, item.getMessageId());
            writeItem(output, item);
        }

        for (PropertyBag item : (List<PropertyBag>) (List) changes.getUpdatedItems()) {

            String serverId = item.getServerId();
            
            if (serverId != null) {

                // Tag 8 is left open for writeItem to close.
                output.startTag(8).writeTag(13, serverId);
                writeItem(output, item);

            } else {
                LoggerRegistry.getDefaultLogger().error("ContactsSyncProvider", "CHANGE: ServerId is null for item " + item);
            }
        }

        // Closes tag 22 once all three lists are written.
        output.endTag();
    }


    /**
     * Writes tag 29 with one child per slot that has a value, then closes both tag 29 and the
     * command tag the caller opened. It must therefore follow an unmatched startTag(7) or
     * startTag(8). Most slots are written whenever they are non-null, even if empty.
     */
    private void writeItem(CaptureBuffer output, PropertyBag item) throws IOException {

        output.startTag(29);

        String temp = item.getSlot02();
        if (temp != null) {
            output.writeTag(105, temp);
        }

        temp = item.getSlot01();
        if (temp != null) {
            output.writeTag(95, temp);
        }

        temp = item.getSlot03();
        if (temp != null) {
            output.writeTag(106, temp);
        }

        temp = item.getSlot05();
        if (temp != null) {
            output.writeTag(117, temp);
        }

        temp = item.getSlot42();
        if (temp != null) {
            output.writeTag(120, temp);
        }

        temp = item.getSlot43();
        if (temp != null) {
            output.writeTag(121, temp);
        }

        temp = item.getSlot44();
        if (temp != null) {
            output.writeTag(122, temp);
        }

        temp = item.getSlot50();
        if (temp != null) {
            output.writeTag(118, temp);
        }

        temp = item.getSlot04();
        if (temp != null) {
            output.writeTag(94, temp);
        }

        temp = item.getSlot11();
        if (temp != null) {
            output.writeTag(83, temp);

        }

        temp = item.getSlot12();
        if (temp != null) {
            output.writeTag(76, temp);
        }

        temp = item.getSlot13();
        if (temp != null) {
            // Not in tag table
            output.writeTag(782, temp);
        }

        temp = item.getSlot23();
        if (temp != null) {
            output.writeTag(71, temp);
        }

        temp = item.getSlot14();
        if (temp != null) {
            output.writeTag(82, temp);
        }

        temp = item.getSlot15();
        if (temp != null) {
            output.writeTag(779, temp);
        }

        temp = item.getSlot18();
        if (temp != null) {
            output.writeTag(103, temp);
        }

        temp = item.getSlot17();
        if (temp != null) {
            output.writeTag(96, temp);
        }

        temp = item.getSlot16();
        if (temp != null) {
            output.writeTag(107, temp);
        }

        temp = item.getSlot19();
        if (temp != null) {
            output.writeTag(84, temp);
        }

        temp = item.getSlot20();
        if (temp != null) {
            output.writeTag(114, temp);
        }

        temp = item.getSlot21();
        if (temp != null) {
            output.writeTag(115, temp);
        }

        temp = item.getSlot22();
        if (temp != null) {
            output.writeTag(102, temp);
        }

        // Slots 07, 06 and 49 are skipped when empty as well as when null; an empty value in any
        // other slot is still written.
        temp = item.getSlot07();
        if (temp != null && temp.length() > 0) {
            output.writeTag(104, temp);
        }

        temp = item.getSlot06();
        if (temp != null && temp.length() > 0) {
            output.writeTag(89, temp);
        }

        temp = item.getSlot49();
        if (temp != null && temp.length() > 0) {
            output.writeTag(90, temp);
        }

        temp = item.getSlot51();
        if (temp != null) {
            output.writeTag(108, temp);
        }

        temp = item.getSlot08();
        if (temp != null) {
            output.writeTag(91, temp);
        }

        temp = item.getSlot09();
        if (temp != null) {
            output.writeTag(92, temp);

        }

        temp = item.getSlot10();
        if (temp != null) {
            output.writeTag(93, temp);
        }

        temp = item.getSlot24();
        if (temp != null) {
            output.writeTag(775, temp);

        }

        temp = item.getSlot25();
        if (temp != null) {
            output.writeTag(776, temp);
        }

        temp = item.getSlot26();
        if (temp != null) {
            output.writeTag(777, temp);
        }

        temp = item.getSlot27();
        if (temp != null) {
            output.writeTag(77, temp);
        }

        temp = item.getSlot28();
        if (temp != null) {
            output.writeTag(78, temp);
        }

        temp = item.getSlot29();
        if (temp != null) {
            output.writeTag(79, temp);
        }

        temp = item.getSlot30();
        if (temp != null) {
            output.writeTag(80, temp);
        }

        temp = item.getSlot31();
        if (temp != null) {
            output.writeTag(81, temp);
        }

        temp = item.getSlot32();
        if (temp != null) {
            output.writeTag(97, temp);
        }

        temp = item.getSlot33();
        if (temp != null) {
            output.writeTag(98, temp);
        }

        temp = item.getSlot34();
        if (temp != null) {
            output.writeTag(99, temp);
        }

        temp = item.getSlot35();
        if (temp != null) {
            output.writeTag(100, temp);

        }

        temp = item.getSlot36();
        if (temp != null) {
            output.writeTag(101, temp);
        }

        temp = item.getSlot37();
        if (temp != null) {
            output.writeTag(109, temp);
        }

        temp = item.getSlot38();
        if (temp != null) {
            output.writeTag(110, temp);
        }

        temp = item.getSlot39();
        if (temp != null) {
            output.writeTag(111, temp);
        }

        temp = item.getSlot40();
        if (temp != null) {
            output.writeTag(112, temp);
        }

        temp = item.getSlot41();
        if (temp != null) {
            output.writeTag(113, temp);
        }

        // Emails go out as tag 87 wrapping one tag 88 per entry; a null or empty list writes
        // nothing.
        List<String> list = item.getListOne();
        if (list != null && list.size() > 0) {
            output.startTag(87);
            for (String value : list) {
                output.writeTag(88, value);
            }
            output.endTag();
        }

        temp = item.getSlot45();
        if (temp != null) {
            output.writeTag(781, temp);
        }

        
        temp = item.getSlot46();
        if (temp != null) {
            output.writeTag(70, temp);
        }

        temp = item.getSlot47();
        if (temp != null) {
            output.writeTag(778, temp);
        }

        temp = item.getSlot48();
        if (temp != null) {
            output.writeTag(116, temp);
        }

        temp = item.getSlot54();
        if (temp != null) {
            output.writeTag(780, temp);
        }

        temp = item.getSlot52();
        if (temp != null) {
            output.writeTag(773, temp);
        }

        temp = item.getSlot53();
        if (temp != null) {
            output.writeTag(774, temp);
        }

        temp = item.getSlot55();
        if (temp != null) {
            output.writeTag(69, temp);
        }

        temp = item.getSlot56();
        if (temp != null) {
            output.writeTag(72, temp);
        }

        temp = item.getSlot57();
        if (temp != null) {
            output.writeTag(119, temp);
        }

        temp = item.getSlot58();
        if (temp != null) {
            output.writeTag(124, temp);
        }

        // escapeNewlines turns null into an empty string, so temp is never null here, and line
        // breaks go out as CRLF.
        temp = escapeNewlines(item.getSlot59());
        if (this.extended) {
            // Extended mode leaves tag 73 out entirely for an empty body.
            if (temp != null && temp.length() > 0) {
                output.writeTag(73, temp);
            }
        } else {
            // Outside extended mode, tag 1098 is written on every call. An absent body therefore
            // goes out as an empty tag 1099 next to tag 1094 with value "1".
            output.startTag(1098);
            output.writeTag(1094, "1").writeTag(1099, temp);
            output.endTag();
        }

        // Categories follow the body as tag 85 wrapping one tag 86 per entry, skipped when the
        // list is null or empty.
        list = item.getListTwo();
        if (list != null && list.size() > 0) {
            output.startTag(85);
            for (String value : list) {
                output.writeTag(86, value);
            }
            output.endTag();
        }

        // Done
        output.endTag().endTag();

    }

    /**
     * Every LF not already preceded by CR becomes CRLF. For example "a\nb" (3 chars)
     * becomes "a\r\nb" (4), and "a\r\nb" stays as it is. Null yields "".
     */
    private String escapeNewlines(String body) {
        return body == null ? "" : body.replaceAll("\r?\n", "\r\n");
    }

}
