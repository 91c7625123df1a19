/*
 * Wraps one synced Mail together with its account id and an optional meeting request, and converts
 * it between database rows and the Mail key/value form. The first constructor wraps an incoming
 * Mail and builds the meeting from its meeting-data key. The second rebuilds a Mail from a cursor
 * row, reading columns by name, and attaches a meeting loaded elsewhere. asContentValues works the
 * other way: it writes a column only for each key the Mail holds, packs unhandled mail keys into a
 * serialized blob, and always writes meet_state, which isMeetingRequest later reads back by column
 * position. formatAddress and getRecipientsAsString produce the address text stored in the sender,
 * reply-to and recipient columns.
 */
package com.pelvitec.sync.pim;

import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.sync.Mail;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import com.pelvitec.util.StringUtils;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.util.Rfc822Tokenizer;

import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7MailAddress;
import com.pelvitec.sync.Z7PartialSyncDataInfo;
import com.pelvitec.sync.Z7SyncAttachment;

import java.util.ArrayList;
import java.util.Date;

public class Z7EmailData {

    static private final String TAG = "Z7EmailData";

    /**
     * Column order matters: isMeetingRequest reads index 26, which is meet_state here, so a cursor
     * passed to it must come from this projection or keep meet_state at that position.
     */
    public static final String[] PROJECTION = new String[] {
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
     * Backing item; nearly every getter and setter here delegates to it, and asZ7Mail hands it out
     * directly, so changes made through either side are shared.
     */
    private final Mail m_mail;
    private final int m_accountId;
    /**
     * Null when there is no meeting data; asContentValues turns this into meet_state 1 or -1.
     */
    private final Z7MeetingRequestData m_meeting;

    public Z7EmailData(Mail msg, Z7Account account) {
        m_mail = msg;

        FeedEntry appointmentData = (FeedEntry)m_mail.get(Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_MEETING_DATA);

        if (appointmentData != null) {
            // getLocalId reads m_mail, so m_mail must be assigned above this line; a Mail without
            // the local-data key gives the meeting id -1.
            m_meeting = new Z7MeetingRequestData(getLocalId(), new Z7Appointment(appointmentData));
        } else {
            m_meeting = null;
        }

        m_accountId = account.getAccountId();
    }

    /**
     * getColumnIndexOrThrow throws if the cursor lacks any column read here; localId is stored
     * under the local-data key so that getLocalId returns it later.
     */
    public Z7EmailData(Cursor data, Z7Account account, Z7MeetingRequestData meeting, int localId) {
        m_meeting = meeting;
        m_accountId = account.getAccountId();

        SyncItem2 si = new SyncItem2();
        si.setParentFolderId(data.getInt(data.getColumnIndexOrThrow("folder_id")));
        // A fresh SyncItem2 with zero change counts and no update flags; only the parent folder
        // comes from the row.
        si.setDataType((short)101);
        si.setRemoteChangeCount((short)0);
        si.setLocalChangeCount((short)0);
        si.setUpdateFlags(0);

        m_mail = new Mail(si);
        m_mail.put(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_LOCAL_DATA, localId);

        String tmp = data.getString(data.getColumnIndexOrThrow("subject"));
        // Null text columns are skipped, leaving the Mail without those keys, so asContentValues
        // later writes no column for them.
        if (tmp != null) {
            m_mail.setSubject(tmp);
        }

        // delivery_time holds epoch milliseconds, the form asContentValues writes with getTime().
        m_mail.setDeliveryTime(new Date(data.getLong(data.getColumnIndexOrThrow("delivery_time"))));


        tmp = data.getString(data.getColumnIndexOrThrow("body"));
        if (tmp != null) {
            m_mail.setBody(tmp);
        }

        tmp = data.getString(data.getColumnIndexOrThrow("_from"));
        if (tmp != null) {
            m_mail.setSender(Z7ClientMailSyncDataStore.parse(tmp));
        }


        // recipient types: 0 = to, 1 = cc, 2 = bcc
        Z7ClientMailSyncDataStore.addRecipients(m_mail, data.getString(data.getColumnIndexOrThrow("_to")),
                0);
        Z7ClientMailSyncDataStore.addRecipients(m_mail, data.getString(data.getColumnIndexOrThrow("cc")),
                1);
        Z7ClientMailSyncDataStore.addRecipients(m_mail, data.getString(data.getColumnIndexOrThrow("bcc")),
                2);

        tmp = data.getString(data.getColumnIndexOrThrow("message_content_type"));
        if (tmp != null) {
            m_mail.setContentType(tmp);
        }

        int tmpInt = data.getInt(data.getColumnIndexOrThrow("org_action"));
        m_mail.setOriginalMessageAction(tmpInt);

        tmpInt = data.getInt(data.getColumnIndexOrThrow("org_id"));
        m_mail.setOriginalMessageId(tmpInt);

        // Integer flag columns count as true only when exactly 1; any other stored value reads as
        // false.
        m_mail.setUnread(data.getInt(data.getColumnIndexOrThrow("is_unread")) == 1);

        m_mail.setImportance((short)data.getInt(data.getColumnIndexOrThrow("importance")));

        m_mail.setFollowUpStatus(data.getInt(data.getColumnIndexOrThrow("followup_status")));

        m_mail.setReadReceiptPending(data.getInt(data.getColumnIndexOrThrow("is_receipt_pending")) == 1);

        m_mail.setOmitReadReceipt(data.getInt(data.getColumnIndexOrThrow("is_omit_receipt")) == 1);

        if (meeting != null) {
            // The appointment goes back under the meeting-data key so users of asZ7Mail see it,
            // although asContentValues skips that key.
            m_mail.put(Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_MEETING_DATA, meeting.getAppointment());
            Z7Logger.d(TAG, "manual key added to message " + Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_MEETING_DATA);
        }

        tmp = data.getString(data.getColumnIndexOrThrow("reply_to"));
        if (tmp != null) {
            // reply_to may hold several addresses; a null parse result leaves the reply-to list
            // untouched.
            Z7MailAddress[] adrs = Z7ClientMailSyncDataStore.parseAddresses(tmp);

            if (adrs != null) {
                for (Z7MailAddress m : adrs) {
                    m_mail.addReplyToAddress(m);
                }
            }
        }
    }

    // for mail msg
    public static boolean isMeetingRequest(Cursor mail) {
        // Index 26 is meet_state in PROJECTION; asContentValues writes 1 with a meeting and -1
        // without, so any value other than -1 counts as a meeting request.
        return mail.getInt(26) != -1;
    }

    public String getId() {
        return m_mail.getId();
    }

    public void setId(int id) {
        m_mail.setId(String.valueOf(id));
    }

    public int getAccountId() {
        return m_accountId;
    }

    public int getFolderId() {
        // Falls back to 0 when the Mail has no parent-folder key.
        int folderId = m_mail.getInt(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, 0);

        Z7Logger.v(TAG, "Z7Mail.getFolderId " + folderId);

        return folderId;
    }

    public int getLocalId() {
        // -1 means no local row id has been stored yet.
        return m_mail.getInt(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_LOCAL_DATA, -1);
    }

    public void setLocalId(int id) {
        m_mail.put(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_LOCAL_DATA, id);
    }

    public boolean getUnread() {
        return m_mail.getUnread();
    }

    public void setUnread(boolean unread) {
        m_mail.setUnread(unread);
    }

    public void setIsResponseEnd(boolean isEnd) {
        m_mail.setIsResponseEnd(isEnd);
    }

    /**
     * Checks to, then cc, then bcc, and returns the first address of the first non-empty list; for
     * example, no to recipients but cc [a@x, b@y] gives "a@x", and no recipients at all gives "".
     */
    public String getFirstAddress() {

        if (m_mail.getRecipientCount(0) > 0) {
            return m_mail.getRecipient(0, 0).getAddress();
        } else if (m_mail.getRecipientCount(1) > 0) {
            return m_mail.getRecipient(1, 0).getAddress();
        } else if (m_mail.getRecipientCount(2) > 0) {
            return m_mail.getRecipient(2, 0).getAddress();
        }

        return "";
    }

    public Date getDeliveryTime() {
        return m_mail.getDeliveryTime();
    }

    public void setDeliveryTime(Date d) {
        m_mail.setDeliveryTime(d);
    }

    public String getSubject() {
        return m_mail.getSubject();
    }

    public String getBody() {
        return m_mail.getBody();
    }

    public void setSender(Z7MailAddress sn) {
        m_mail.setSender(sn);
    }

    public String getSender() {
        return formatAddress(m_mail.getSender());
    }

    public int getOriginalMessageAction() {
        return m_mail.getOriginalMessageAction();
    }

    public int getOriginalMessageId() {
        return m_mail.getOriginalMessageId();
    }

    public void setOriginalMessageId(int id) {
        m_mail.setOriginalMessageId(id);
    }

    public Z7PartialSyncDataInfo getBodyInfo() {
        return m_mail.getBodyInfo();
    }

    public boolean hasAttachments() {
        return m_mail.hasAttachments();
    }

    public ArrayList<FeedEntry> getAttachmentList() {
        return m_mail.getAttachmentList();
    }

    public void addAttachment(Z7SyncAttachment att) {
        m_mail.addAttachment(att);
    }

    public Z7MeetingRequestData getMeetingRequest() {
        return m_meeting;
    }

    /**
     * Only keys present in the Mail produce columns, so the result can serve as a partial update;
     * account_id and meet_state are always written.
     */
    public ContentValues asContentValues() {
        ContentValues result = new ContentValues();

        result.put("account_id", m_accountId);

        boolean bodyIsHtml = false;
        boolean htmlVersionAvailable = false;

        // bodyIsHtml decides whether the body goes to html_body or body, and which missing-size
        // column the body-info branch fills.
        if (m_mail.hasContentType())       {
            bodyIsHtml = m_mail.getContentType().equals("text/html");
        }

        if (m_mail.hasAvailableContentTypes()) {
            htmlVersionAvailable = m_mail.isContentTypeAvailable("text/html");
        }

        // Set only when bodyIsHtml is false; the body-info branch writes missing_html_body only
        // for HTML bodies, so it never overwrites this value.
        if (bodyIsHtml == false && htmlVersionAvailable == true) {
            //We have HTML version of body, but not downloaded
            result.put("missing_html_body", 1);
        }

        FeedEntry extraData = null;

        for (int key : m_mail.getKeys()) {

            // The meeting appears in the row only through meet_state, written after the loop.
            if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_MEETING_DATA) {
                // intentionally do nothing
                continue;
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_SENDER) {
                result.put("_from", formatAddress(m_mail.getSender()));
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_SUBJECT) {
                final String subject = m_mail.getSubject();
                result.put("subject", subject);
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_BODY) {
                if (bodyIsHtml == true) {
                    result.put("html_body", m_mail.getBody());
                } else {
                    final String body = m_mail.getBody();
                    result.put("body", body);
                }
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID) {
                result.put("folder_id", m_mail.getInt(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, 0));
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO) {
                result.put("_to", getRecipientsAsString(m_mail, 0));
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC) {
                result.put("cc", getRecipientsAsString(m_mail, 1));
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC) {
                result.put("bcc", getRecipientsAsString(m_mail, 2));
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_DELIVERY_TIME) {
                // Stored as epoch milliseconds, the form the cursor constructor reads back.
                result.put("delivery_time", m_mail.getDeliveryTime().getTime());
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_UNREAD) {
                result.put("is_unread", m_mail.getUnread());
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ID) {
                result.put("org_id", m_mail.getOriginalMessageId());
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ACTION) {
                result.put("org_action", m_mail.getOriginalMessageAction());
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_IMPORTANCE) {
                result.put("importance", m_mail.getImportance());
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_FOLLOW_UP_STATUS) {
                result.put("followup_status", m_mail.getFollowUpStatus());
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_READ_RECEIPT_PENDING) {
                result.put("is_receipt_pending", m_mail.getReadReceiptPending());
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_OMIT_READ_RECEIPT) {
                result.put("is_omit_receipt", m_mail.omitReadRceipt());
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_CONTENT_TYPE) {
                result.put("message_content_type", m_mail.getContentType());
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_REPLY_TO_LIST) {
                result.put("reply_to", formatAddress(m_mail.getReplyTo()));
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES) {
                // intentionally do nothing
                continue;
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_IS_ENCODING_UNKNOWN) {
                result.put("unk_encoding", m_mail.getBoolean(Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_IS_ENCODING_UNKNOWN, false));
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_UID) {
                // The binary UID is stored as hex text; this column is not in PROJECTION, so the
                // cursor constructor does not read it back.
                result.put("pr_userdata_native_email_id", StringUtils.toHexString(m_mail.getBytes(Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_UID)));
            } else if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_MESSAGE_TYPE) {
                result.put("mesage_type", m_mail.getMessageType());
            } else {
                // Other keys at or above the mail key base are collected into extraData and
                // serialized into bb; keys below it with no branch above are not written.
                if (key >= Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_BASE) {

                    Z7Logger.v(TAG, "key not found: " + key + "," + m_mail.get(key));

                    if (extraData == null) {
                        extraData = new FeedEntry();
                    }

                    extraData.put(key, m_mail.get(key));

                    if (key == Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_BODY_INFO) {

                        Z7PartialSyncDataInfo dataInfo = m_mail.getBodyInfo();
                        // fullSize falls back to the estimate when the full size is 0, and the
                        // body length is doubled to count two bytes per char. For example,
                        // fullSize 5000 and a 1200-char body give 5000 - 2400 = 2600. The result
                        // is not clamped, so a body longer than the size gives a negative value.
                        final int fullSize = (dataInfo.getFullSize() != 0 ? dataInfo.getFullSize() : dataInfo.getEstSize());
                        String body = m_mail.getBody();
                        final int bodySize = (body == null ? 0 : body.length() * 2);

                        final int missingBody = fullSize - bodySize;
                        Z7Logger.v(TAG, "missing body size set:" + missingBody);
                        if (bodyIsHtml) {
                            result.put("missing_html_body", missingBody);
                        } else {
                            result.put("missing_body", missingBody);
                        }
                    }
                }
            }
        }

        // we always put this. -1 if no meeting
        result.put("meet_state", (m_meeting != null ? 1 : -1));

        // A serialization failure is only logged: bb is left out and the rest of the row is still
        // returned.
        if (extraData != null) {
            try {
                final byte[] extraBlob = Serializer.encode(extraData);
                result.put("bb", extraBlob);
            } catch (Exception exc) {
                Z7Logger.e(TAG, "Serialzie error ", exc);
            }
        }

        // has_attachments holds the attachment count, not a flag, and is omitted when
        // hasAttachments is false.
        if (m_mail.hasAttachments()) {
            // store count
            result.put("has_attachments", m_mail.getAttachmentList().size());
        }

        return result;
    }

    /**
     * Joins one recipient list (0 to, 1 cc, 2 bcc). Every entry except the last passes through
     * Rfc822Tokenizer.terminateToken, which appends ", ". Two recipients therefore give, for
     * example, "Ann" <a@x>, b@y, and an empty list gives "".
     */
    private String getRecipientsAsString(Mail mail, int recipientType) {
        StringBuffer recipients = new StringBuffer();
        Z7MailAddress recipient;

        int recipientCount = mail.getRecipientCount(recipientType);
        Rfc822Tokenizer tzer = new Rfc822Tokenizer();

        for (int i = 0; i < recipientCount; i++) {
            recipient = mail.getRecipient(recipientType, i);

            if (i < (recipientCount - 1)) {
                recipients.append(tzer.terminateToken(formatAddress(recipient)));
            } else {
                recipients.append(formatAddress(recipient));
            }
        }

        return recipients.toString();
    }

    /**
     * Produces "Name" <address> when a display name survives, otherwise the bare trimmed address.
     * The name is trimmed, one pair of surrounding quotes is removed, and it is dropped if it
     * equals the address. For example, name ' "Bob " ' with address ' bob@x ' gives "Bob" <bob@x>,
     * and name and address both bob@x give bob@x. A name with no address gives just "Name"; no
     * name and a null address return null.
     */
    private String formatAddress(Z7MailAddress addressBlob) {

        String name = addressBlob.getDisplayName();

        if (!TextUtils.isEmpty(name)) {
            name = name.trim();
            if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1).trim();
            }
        }

        String address = addressBlob.getAddress();

        if (null != address) {
            address = address.trim();

            if (address.equals(name))
                name = null;
        }

        if (!TextUtils.isEmpty(name)) {
            StringBuilder addr = new StringBuilder();
            addr.append('"');
            addr.append(name);
            addr.append('"');

            if (!TextUtils.isEmpty(address)) {
                addr.append(' ');
                addr.append('<');
                addr.append(address);
                addr.append('>');
            }
            address = addr.toString();
        }
        return address;
    }

    /**
     * Returns the backing Mail itself, so edits made through it show in this wrapper.
     */
    public Mail asZ7Mail()
    {
        return m_mail;
    }
}
