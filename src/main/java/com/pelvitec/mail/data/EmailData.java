/*
 * Wraps a synced Mail object and converts it to and from rows of a local email table. One
 * constructor takes a Mail straight from sync and builds meeting data from its meeting-request
 * property. The other rebuilds a Mail from a Cursor row whose column names match the columns
 * array, with the meeting data and original action supplied by the caller. toContentValues walks
 * the Mail's property keys and writes one column per known key. It packs remaining keys at or
 * above PROP_MAIL_BASE into a serialized blob, and records meeting state, missing-body sizes and
 * attachment counts.
 */
package com.pelvitec.mail.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.util.Rfc822Tokenizer;

import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.Z7.service.account.MailSyncDataStore;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ByteUtils;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import com.pelvitec.sync.CalendarItem;
import com.pelvitec.sync.Mail;
import com.pelvitec.sync.MailAddress;
import com.pelvitec.sync.PartialSyncDataInfo;
import com.pelvitec.sync.SyncAttachment;
import com.pelvitec.sync.SyncItem2;

import java.util.ArrayList;
import java.util.Date;

public class EmailData {

    /**
     * Projection for the email table; hasMeetingState relies on meet_state sitting at index 26, so
     * reordering or inserting entries here shifts that lookup.
     */
    public static final String[] columns = new String[] { 
        "_id", 
        "account_id", 
        "folder_id", 
        "subject",
        "_to",
        "cc",
        "bcc",
        "is_unread",
        "mesage_type",
        "delivery_time",
        "body",
        "has_attachments",
        "is_unread",
        "importance",
        "org_id",
        "org_action",
        "message_content_type",
        "followup_status", 
        "is_receipt_pending",
        "is_omit_receipt",
        "bb",  
        "_from",
        "reply_to",
        "html_body", 
        "missing_html_body", 
        "unk_encoding",
        "meet_state"
    };
    /**
     * The wrapped Mail; every getter and setter here reads or writes its properties directly, so
     * toContentValues reflects each change made through this wrapper.
     */
    private final Mail message;
    /**
     * Null when the message carries no meeting request; toContentValues turns that into meet_state
     * -1.
     */
    private final MeetingRequestData meetingData;
    private final int accountId;

    public EmailData(Mail message, Z7Account acct) {
        this.message = message;
        FeedEntry feed = (FeedEntry) this.message.getProperty(Z7Base.PROP_MEETING_REQUEST);

        if (feed != null) {
            // message must already be assigned above, because getOrgAction reads PROP_ORG_ACTION
            // from it to supply the meeting status, or -1 when that property is absent.
            meetingData = new MeetingRequestData(getOrgAction(), new CalendarItem(feed));
        } else {
            meetingData = null;
        }
        this.accountId = acct.getAccountId();
    }

    /**
     * Rebuilds the Mail from one table row; the cursor must sit on a row and contain every column
     * read here by name, or getColumnIndexOrThrow throws IllegalArgumentException. Null text
     * columns are skipped so the Mail gets no property for them.
     */
    public EmailData(Cursor c, Z7Account acct, MeetingRequestData meeting, int orgAction) {
        this.meetingData = meeting;
        this.accountId = acct.getAccountId();
        SyncItem2 msg = new SyncItem2();
        msg.setParentFolderId(c.getInt(c.getColumnIndexOrThrow("folder_id")));
      
        msg.setDataType((short) 101);
        msg.setRemoteChangeCount((short) 0);
        msg.setLocalChangeCount((short) 0);
        msg.setUpdateFlags(0);
        message = new Mail(msg);
        // The original action comes from the caller rather than the row, so it can differ from the
        // org_action column that is read below into setOriginalMsgAction.
        message.put(Z7Base.PROP_ORG_ACTION, Integer.valueOf(orgAction));
        String mailSubject = c.getString(c.getColumnIndexOrThrow("subject"));

        if (mailSubject != null) {
            message.setSubject(mailSubject);
        }

        // delivery_time is read as epoch milliseconds; a null column reads as 0 and yields the
        // epoch date.
        message.setDeliveryTime(new Date(c.getLong(c.getColumnIndexOrThrow("delivery_time"))));

        String mailBody = c.getString(c.getColumnIndexOrThrow("body"));

        if (mailBody != null) {
            message.setBody(mailBody);
        }

        String from = c.getString(c.getColumnIndexOrThrow("_from"));

        if (from != null) {
            message.setSender(MailSyncDataStore.parseSingleAddress(from));
        }

        String to = c.getString(c.getColumnIndexOrThrow("_to"));

        // Recipient types 0, 1 and 2 hold To, CC and BCC, the same mapping toContentValues uses
        // when formatting these columns back.
        MailSyncDataStore.addRecipients(message, to, 0);
        String cc = c.getString(c.getColumnIndexOrThrow("cc"));

        MailSyncDataStore.addRecipients(message, cc, 1);
        String bcc = c.getString(c.getColumnIndexOrThrow("bcc"));

        MailSyncDataStore.addRecipients(message, bcc, 2);
        // set basic info
        String contentType = 
            c.getString(c.getColumnIndexOrThrow("message_content_type"));

        if (contentType != null) {
            message.setContentType(contentType);
        }
        message.setOriginalMsgAction(c.getInt(c.getColumnIndexOrThrow("org_action")));
        message.setOriginalMsgId(c.getInt(c.getColumnIndexOrThrow("org_id")));
        // Flag columns count as true only when they hold exactly 1.
        message.setUnread(c.getInt(c.getColumnIndexOrThrow("is_unread")) == 1 ? true : false);
        
        message.setImportance((short) c.getInt(c.getColumnIndexOrThrow("importance")));
        message.setMsgOption(c.getInt(c.getColumnIndexOrThrow("followup_status")));
        message.setReadReceipt(c.getInt(c.getColumnIndexOrThrow("is_receipt_pending")) == 1 ? true : false);
        message.setDeliveryReceipt(c.getInt(c.getColumnIndexOrThrow("is_omit_receipt")) == 1 ? true : false);
        if (meeting != null) {
            // attach the meeting request to the message
            message.put(Z7Base.PROP_MEETING_REQUEST, meeting.getMeetingRequest());
            Z7Logger.fine("Z7EmailData", "manual key added to message " + Z7Base.PROP_MEETING_REQUEST);
        }
       
        String replyTo = c.getString(c.getColumnIndexOrThrow("reply_to"));
        
        if( replyTo != null ){
            // Every parsed reply-to address is added as recipient info, but toContentValues writes
            // back only the first one.
            MailAddress[] addresses  =  MailSyncDataStore.parseAddresses(replyTo);
            if( addresses != null ) {
                for ( MailAddress replyToAdd : addresses ) {
                    message.addRecipientInfo(replyToAdd);
                }
            }
        }
    }

    // column 26 of the projection is meet_state
    public static boolean hasMeetingState(Cursor c) {
        // toContentValues stores 1 when meeting data exists and -1 otherwise, so any value other
        // than -1 counts as having a meeting.
        return c.getInt(26) != -1;
    }

    public String getDisplayName() {
        return message.getLabel();
    }

    /**
     * Stores the numeric id as the message label in decimal text, which getDisplayName then
     * returns.
     */
    public void setDisplayKey(int email_pim_id) {
        message.setLabel(String.valueOf(email_pim_id));
    }

    public int getAccountId() {
        return accountId;
    }

    public int getFolderId() {
        // Falls back to 0 when the message has no PROP_FOLDER_ID.
        int folder_id = message.getInt(Z7Base.PROP_FOLDER_ID, 0);
        Z7Logger.finest("Z7EmailData", "Z7Mail.getFolderId " + folder_id);
        return folder_id;
    }

    public int getOrgAction() {
        return message.getInt(Z7Base.PROP_ORG_ACTION, -1);
    }

    public void setOrgAction(int messageType) {
        message.put(Z7Base.PROP_ORG_ACTION, Integer.valueOf(messageType));
    }

    public boolean isUnread() {
        return message.isUnread();
    }

    public void setUnread(boolean b) {
        message.setUnread(b);
    }

    public void setReceiptPending(boolean b) {
        message.setReadReceipt(b);
    }

    /**
     * Returns an address, not body text: the first To recipient, else the first CC, else the first
     * BCC, and an empty string when there are none.
     */
    public String getBody() {
        String sender = "";
        if (message.getRecipientCount(0) > 0) {
            sender = message.getRecipient(0, 0).getAddress();
        } else if (message.getRecipientCount(1) > 0) {
            sender = message.getRecipient(1, 0).getAddress();
        } else if (message.getRecipientCount(2) > 0) {
            sender = message.getRecipient(2, 0).getAddress();
        }
        return sender;
    }

    public Date getDeliveryTime() {
        return message.getDeliveryTime();
    }

    public void setDeliveryTime(Date date) {
        message.setDeliveryTime(date);
    }

    public String getSubject() {
        return message.getSubject();
    }

    public String getBodyText() {
        return message.getBody();
    }

    public void setFrom(MailAddress from) {
        message.setSender(from);
    }
    
    public String getFromAddress() {
        return formatAddress(message.getSender());
    }
    
    public int getImportance() {
        return message.getImportance();
    }

    public int getOrgId() {
        return message.getOriginalMsgId();
    }

    public void setFollowupStatus(int followupStatus) {
        // MailSyncDataStore.saveNewMail re-points a reply's org_id at the original's sync item id.
        message.setOriginalMsgId(followupStatus);
    }

    public PartialSyncDataInfo getMessageType() {
        // The same body info object that toContentValues uses to size the unfetched part of the
        // body.
        return message.getBodyInfo();
    }

    public boolean hasAttachments() {
        return message.hasAttachments();
    }
    
    public ArrayList getAttachments(){
        return message.getAttachments();
    }
    
    public void addAttachment(SyncAttachment syncAttachment) {
        message.addAttachment(syncAttachment);
    }

    public MeetingRequestData getMeetingRequest() {
        return meetingData;
    }

    /**
     * Only properties present on the Mail become columns, so the result carries just those fields
     * plus account_id and meet_state, which are always written.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("account_id", Integer.valueOf(accountId));
        // isHtml decides whether the body goes to html_body or body; hasHtml marks a plain-text
        // message whose HTML alternative exists but was not fetched, recorded as missing_html_body
        // 1.
        boolean isHtml = message.hasContentType()
                        && message.getContentType().equals("text/html");
        boolean hasHtml = message.hasAvailableContentTypes()
                        && message.hasAvailableContentType("text/html");
        if (!isHtml && hasHtml) {
            values.put("missing_html_body", Integer.valueOf(1));
        }
        FeedEntry _extra = null;
        int[] propertyKeys = message.getKeys();
        for (int key : propertyKeys) {

            // skip meeting request
            if (key == Z7Base.PROP_MEETING_REQUEST) {
                continue;
            } else if (key == Z7Base.PROP_FROM) {
                values.put("_from", formatAddress(message.getSender()));
            } else if (key == Z7Base.PROP_SUBJECT) {
                values.put("subject", message.getSubject());
            } else if (key == Z7Base.PROP_BODY) {
                if (isHtml)
                    values.put("html_body", message.getBody());
                else
                    values.put("body", message.getBody());
            } else if (key == Z7Base.PROP_FOLDER_ID) {
                values.put("folder_id", Integer.valueOf(message.getInt(Z7Base.PROP_FOLDER_ID, 0)));
            } else if (key == Z7Base.PROP_TO) {
                values.put("_to", formatAddresses(message, 0));
            } else if (key == Z7Base.PROP_CC) {
                values.put("cc", formatAddresses(message, 1));
            } else if (key == Z7Base.PROP_BCC) {
                values.put("bcc", formatAddresses(message, 2));
            } else if (key == Z7Base.PROP_DELIVERY_TIME) {
                // Written as epoch milliseconds, the form the cursor constructor reads back.
                values.put("delivery_time", Long.valueOf(message.getDeliveryTime().getTime()));
            } else if (key == Z7Base.PROP_UNREAD) {
                // ContentValues stores the Boolean as 1 or 0, and the cursor constructor treats
                // only 1 as unread.
                values.put("is_unread", Boolean.valueOf(message.isUnread()));
            } else if (key == Z7Base.PROP_ORIGINAL_MSG_ID) {
                values.put("org_id", Integer.valueOf(message.getOriginalMsgId()));
            } else if (key == Z7Base.PROP_ORIGINAL_MSG_ACTION) {
                values.put("org_action", Integer.valueOf(message.getOriginalMsgAction()));
            } else if (key == Z7Base.PROP_IMPORTANCE) {
                values.put("importance", Short.valueOf(message.getImportance()));
            } else if (key == Z7Base.PROP_MSG_OPTION) {
                values.put("followup_status", Integer.valueOf(message.getMsgOption()));
            } else if (key == Z7Base.PROP_READ_RECEIPT) {
                // Read Receipt
                values.put("is_receipt_pending", message.isReadReceipt());
            } else if (key == Z7Base.PROP_DELIVERY_RECEIPT) {
                values.put("is_omit_receipt", message.isDeliveryReceipt());
            } else if (key == Z7Base.PROP_CONTENT_TYPE) {
                values.put("message_content_type", message.getContentType());
            } else if (key == Z7Base.PROP_REPLY_TO) {
                values.put("reply_to", formatAddress(message.getFirstRecipientInfo()));
            } else if (key == Z7Base.PROP_UNUSED_ID){
                // not stored
            } else if (key == Z7Base.PROP_UNK_ENCODING) {
                values.put("unk_encoding", message.getBoolean(Z7Base.PROP_UNK_ENCODING, false));
            }  else if (key == Z7Base.PROP_NATIVE_EMAIL_ID) {
                // The native id bytes are stored as the text that ByteUtils.encode returns.
                values.put("pr_userdata_native_email_id", ByteUtils.encode(message.getBytes(Z7Base.PROP_NATIVE_EMAIL_ID)));
            }  else if (key == Z7Base.PROP_MESSAGE_TYPE) {
                // The message flags go to the column spelled mesage_type, matching the projection.
                values.put("mesage_type", Short.valueOf(message.getFlags()));
            } else if (key >= Z7Base.PROP_MAIL_BASE) {
                // Store unknown values
                Z7Logger.finest("Z7EmailData", "key not found: " + key + "," +
            message.getProperty(key));
                // Any other key at or above PROP_MAIL_BASE is kept unchanged in a FeedEntry,
                // created lazily so messages without such keys write no bb blob; unmatched keys
                // below PROP_MAIL_BASE are dropped.
                if (_extra == null)
                    _extra = new FeedEntry();
                _extra.put(key, message.getProperty(key));
                // PROP_BODY_INFO reaches this point only when it is at or above PROP_MAIL_BASE; it
                // is then both kept in the blob and used to size the missing body.
                if (key == Z7Base.PROP_BODY_INFO) {
                    PartialSyncDataInfo body = message.getBodyInfo();
                    // full size, or the estimated size if the full size is not known
                    int bodySize = body.getFullSize() != 0 ? body.getFullSize() : body.getEstimatedSize();
                    String text = message.getBody();
                    // The fetched text length is doubled before subtracting, counting two bytes
                    // per character; a full size of 1000 with 300 fetched characters gives 1000 -
                    // 600 = 400 missing.
                    int missingLength = bodySize - (text == null ? 0 : 2 * text.length());
                    Z7Logger.finest("Z7EmailData", "missing body size set:" + missingLength);
                    // The flag value 1 written earlier is never overwritten here, because that
                    // flag is only set when isHtml is false.
                    if (isHtml) {
                        values.put("missing_html_body", Integer.valueOf(missingLength));
                    } else {
                        values.put("missing_body", Integer.valueOf(missingLength));
                    }
                }
            }
        }

        // 1 or -1, the convention hasMeetingState tests.
        values.put("meet_state", Integer.valueOf(meetingData != null ? 1 : -1));
        

        if (_extra != null) {
            try {
                // A serialization failure is logged and leaves bb out rather than failing the
                // whole conversion.
                byte[] serialize = Serializer.serialize(_extra);
                values.put("bb", serialize);
            } catch (Exception e) {
                Z7Logger.severe("Z7EmailData", "Serialzie error ", e);
            }
        }
        if (message.hasAttachments()) {
            // has_attachments holds the attachment count, not a flag, and is absent when there are
            // none.
            values.put("has_attachments", Integer.valueOf(message.getAttachments().size()));
        }
        return values;
    }

    /**
     * Joins the recipients of one type; terminateToken appends a comma and space after every
     * address except the last, and an empty list yields an empty string.
     */
    private String formatAddresses(Mail m, int type) {
        StringBuffer addrs = new StringBuffer();
        int count = m.getRecipientCount(type);
        Rfc822Tokenizer tokenizer = new Rfc822Tokenizer();
        for (int i = 0; i < count; i++) {
            MailAddress mfAddr = m.getRecipient(type, i);

            if (i < (count - 1)) {
                addrs.append(tokenizer.terminateToken(formatAddress(mfAddr)));
            } else {
                addrs.append(formatAddress(mfAddr));
            }

        }
        return addrs.toString();
    }

    /**
     * Produces the quoted name followed by the address in angle brackets, or the bare address when
     * the name is empty or equals the address; returns null when the name is empty and the address
     * is null.
     */
    private String formatAddress(MailAddress mAddr) {

        String name = mAddr.getDisplayName();
        if (!TextUtils.isEmpty(name)) {
            name = name.trim();
            // length > 1 keeps a single quote character, which both starts and ends with a quote,
            // from reaching substring(1, 0), which would throw.
            if (name.length() > 1 && name.startsWith("\"") &&
                            name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1).trim();
            }
        }
        String address = mAddr.getAddress();
        if (address != null) {
            address = address.trim();
            if (address.equals(name)) {
                // a display name equal to the address is dropped
                name = null;
            }
        }
        if (!TextUtils.isEmpty(name)) {
            StringBuilder buf = new StringBuilder();
            buf.append('"').append(name).append('"');
            if (!TextUtils.isEmpty(address)) {
                buf.append(' ').append('<').append(address).append('>');
            }
            return buf.toString();
        } else {
            return address;
        }
    }

    public Mail getMessage() {
        return message;
    }
}
