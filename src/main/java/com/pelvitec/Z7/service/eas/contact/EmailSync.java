/*
 * Converts mail between the server-side EmailMessage model and the local Mail record, in both
 * directions. applyChanges walks a server change set and passes each new, updated or deleted
 * message to sendMessage, moveMessage or deleteMessage. Each of these wraps the message in a
 * SyncItem2 and hands it to the sync client, waiting on it when the client is an
 * EasContentHandler. buildMessage and the fillEmailMessage path map the same fields one way and
 * then back: importance codes, body sizes, recipients, attachments and meeting data. Server and
 * local ids are translated through the inherited converter and the connection's map items.
 */
package com.pelvitec.Z7.service.eas.contact;

import android.net.Uri;
import android.text.util.Rfc822Token;

import com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.mail.service.eas.EasContentHandler;
import com.pelvitec.Z7.service.eas.convert.AppointmentConverter;
import com.pelvitec.Z7.service.eas.convert.AttendeeConverter;
import com.pelvitec.Z7.service.eas.keymap.KeyMapper;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.constants.ContactFields;
import com.pelvitec.codec.CalendarUtilities;
import com.pelvitec.eas.model.Attachment;
import com.pelvitec.eas.model.BooleanPropertyNode;
import com.pelvitec.eas.model.EmailAddress;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.SyncChanges;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.eas.calendar.Attendee;
import com.pelvitec.eas.calendar.AttendeeType;
import com.pelvitec.eas.calendar.CalendarEvent;
import com.pelvitec.eas.calendar.EventRecurrence;
import com.pelvitec.g.task.ItemType;
import com.pelvitec.sync.CalendarItem;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.Mail;
import com.pelvitec.sync.MailAddress;
import com.pelvitec.sync.PartialSyncDataInfo;
import com.pelvitec.sync.SyncAttachment;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.sync.SyncKeyInfo;
import com.pelvitec.sync.SyncService;
import com.pelvitec.mail.data.EmailData;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EmailSync extends BaseSyncer {
  
  public EmailSync(EasAccount syncService) {
    super(syncService, ItemType.Email);
  }
  
  /**
   * Picks the MIME type from the read flag alone: a read message gives text/html and an unread one
   * gives text/plain. fillEmailMessage reverses this by setting read to true when it sees
   * text/html.
   */
  public static String contentTypeOf(EmailMessage msg) {
    return msg.isRead() ? "text/html" : "text/plain";
  }
  
  /**
   * Handles new items first, then updated items, then deleted ones. Each list is cast unchecked,
   * so an element that is not an EmailMessage fails with ClassCastException when the loop reaches
   * it.
   */
  public void applyChanges(SyncChanges changes) {
    for (EmailMessage msg : (List<EmailMessage>) (List) changes.getNewItems()) {
      sendMessage(msg);
    }
    for (EmailMessage msg : (List<EmailMessage>) (List) changes.getUpdatedItems()) {
      moveMessage(msg);
    }
    for (EmailMessage msg : (List<EmailMessage>) (List) changes.getDeletedItems()) {
      deleteMessage(msg);
    }
  }
  
  /**
   * Maps an importance value to the stored message class: 0 gives 3, 2 gives 7, and anything else,
   * including 1, gives 5. fromMessageClass turns 3, 7 and 5 back into 0, 2 and 1.
   */
  private short toMessageClass(int importance) {
    switch (importance) {
    case 0:
      return 3;
    case 2:
      return 7;
    default:
      return 5;
    }
  }
  
  /**
   * Any class other than 3 or 7 falls back to 1, so an unknown stored class round-trips to
   * importance 1.
   */
  private int fromMessageClass(short messageClass) {
    switch (messageClass) {
    case 3:
      return 0;
    case 7:
      return 2;
    default:
      return 1;
    }
  }
  
  /**
   * Starts a Mail with only the unread flag set, taken as the negation of isWbxmlEnabled.
   * moveMessage sends just this, so an update carries no other field.
   */
  private Mail newMessageFrom(BooleanPropertyNode msg) {
    Mail mail = new Mail();
    mail.setUnread(!msg.isWbxmlEnabled());
    return mail;
  }
  
  /**
   * Builds the full local Mail from a server message. It records partial-body sizes, adds
   * recipients by type code (0 to, 1 cc, 2 bcc), stores reply-to as recipient info, converts
   * attachments, and attaches a CalendarItem when the message carries meeting data.
   */
  public Mail buildMessage(EmailMessage msg) {
    Mail mail = newMessageFrom(msg);
    mail.setImportance(toMessageClass(msg.getIntValue()));
    mail.setSubject(msg.getSubject());
    
    // The date may be null, and in that case the delivery time is left unset.
    Long timeInMillis = msg.getDate();
    if (timeInMillis != null) {
      mail.setDeliveryTime(new Date(timeInMillis));
    }
    
    mail.setBody(msg.getBody());
    mail.setContentType(contentTypeOf(msg));
    
    // For a truncated body, the full size is stored as twice the sum of the received and missing
    // characters. A 100-character body with 50 missing gives 300, which fillEmailMessage halves
    // again.
    if (msg.hasMissingBodySize()) {
      PartialSyncDataInfo dataInfo = new PartialSyncDataInfo();
      int bodySize = mail.getBody().length();
      dataInfo.setRequestedSize(bodySize);
      dataInfo.setFullSize((bodySize + msg.getMissingBodySize()) * 2);
      mail.setBodyInfo(dataInfo);
      
      // Only an unread message under an HTML truncation preference advertises text/html as an
      // extra available type.
      if (!msg.isRead() && syncContext.getAccountPreferences().getTruncationSettings().getContentType().isHtml()) {
        mail.addAvailableContentType("text/html");
      }
    }
    
    // toMailAddress never returns null, so a missing sender still yields a Mail sender, holding
    // placeholder address text.
    mail.setSender(toMailAddress(msg.getFrom()));
    mail.setOriginalMsgAction(toBodyType(msg.getActionType()));
    SyncItem origMsg = msg.getOriginalMessage();
    
    // The original message is stored as a local key looked up from its server id, which
    // fillEmailMessage maps back through getServerIdForLocal.
    if (origMsg != null) {
      mail.setOriginalMsgId(converter.getLocalKeyForServerKey(origMsg.getServerId()));
    }
    
    // Message options and both receipt flags are reset on every incoming mail, whatever the server
    // sent.
    mail.setMsgOption(0);
    mail.setReadReceipt(false);
    mail.setDeliveryReceipt(false);
    // These type codes match the ones toEmailAddresses reads back. addRecipients drops entries
    // whose address is empty.
    addRecipients(mail, msg.getTo(), 0);
    addRecipients(mail, msg.getCc(), 1);
    addRecipients(mail, msg.getBcc(), 2);
    
    // Reply-to addresses go into recipient info rather than into the recipient lists, and they are
    // not filtered for empty addresses.
    EmailAddress[] replyTo = msg.getReplyTo();
    if (replyTo != null) {
      for (EmailAddress emailAddress : replyTo) {
        mail.addRecipientInfo(toMailAddress(emailAddress));
      }
    }
    
    List attachments = msg.getAttachments();
    
    if (attachments != null) {
      for (Attachment attachment : (List<Attachment>) attachments) {
        mail.addAttachment(toAttachment(attachment));
      }
    }
    
    // A non-null value marks a meeting message. Its calendar data travels in the mail's meeting
    // data (PROP_MEETING_REQUEST), where the mail store reads it.
    EventRecurrence recurrence = msg.getFolder();
    
    if (recurrence != null) {
      CalendarItem calendarItem = buildCalendarItem(recurrence, msg);
      
      // When the meeting data has an until date, a copy of the calendar item with that date as its
      // sync time is added as a child.
      Date until = msg.getFolder().getUntil();
      
      if (until != null) {
        CalendarItem untilItem = new CalendarItem(calendarItem);
        untilItem.setSyncTime(until);
        calendarItem.addChild(untilItem);
      }
      
      mail.put(ContactFields.PROP_MEETING_REQUEST, calendarItem);
    }
    
    // A flagged message gets flags 6; an unflagged message leaves the flags untouched.
    if (msg.isFlagged()) {
      mail.setFlags((short) 6);
    }
    
    return mail;
  }
  
  /**
   * Common event fields come from AppointmentConverter, the timezone rules come from the
   * recurrence's TimeZone when it has one, and the meeting id is the recurrence name's bytes in
   * the platform default charset.
   */
  private CalendarItem buildCalendarItem(EventRecurrence recurrence, EmailMessage msg) {
    CalendarItem c = new CalendarItem();
    
    AppointmentConverter.encodeCommon(recurrence, c);
    
    TimeZone timeZone = recurrence.getTimeZone();
    
    if (timeZone != null) {
      c.setTimezone(ClientCalendarSyncDataStore.buildTimezoneRules(timeZone));
    }
    
    c.setMeetingId(recurrence.getRecurrenceName().getBytes());
    
    // The flags are tested in the order 1, 2, 128, 256, 512, and the first match sets the reminder
    // value. A message with both 1 and 2 gets 1, and a message with none of them leaves the
    // reminder unset.
    if (msg.hasFlag(1)) {
      c.setReminderMinutes(Integer.valueOf(1));
    } else if (msg.hasFlag(2)) {
      c.setReminderMinutes(Integer.valueOf(6));
    } else if (msg.hasFlag(128)) {
      c.setReminderMinutes(Integer.valueOf(3));
    } else if (msg.hasFlag(256)) {
      c.setReminderMinutes(Integer.valueOf(4));
    } else if (msg.hasFlag(512)) {
      c.setReminderMinutes(Integer.valueOf(5));
    }
    
    String recurrenceRule = recurrence.getRecurrenceRule();
    
    // Only the first address parsed from the recurrence rule string becomes the organizer. An
    // empty parse leaves the organizer unset.
    if (recurrenceRule != null) {
      EmailAddress[] organizer = EmailAddress.parseList(recurrenceRule);
      
      if (organizer.length > 0) {
        Attendee attendee = new Attendee();
        attendee.setAttendeeType(AttendeeType.RELATIONSHIP_ORGANIZER);
        attendee.setEmail(organizer[0].getAddress());
        attendee.setName(organizer[0].getDisplayName());
        SyncKeyInfo key = new SyncKeyInfo();
        // decodeAttendee fills the SyncKeyInfo from the attendee, and that key is what the
        // CalendarItem stores.
        AttendeeConverter.decodeAttendee(attendee, key);
        c.setOrganizer(key);
      }
    }
    EmailAddress[] to = msg.getTo();
    
    if (to != null) {
      addAttendees(c, to);
    }
    
    EmailAddress[] cc = msg.getCc();
    
    if (cc != null) {
      addAttendees(c, cc);
    }
    
    return c;
  }
  
  /**
   * Adds every address as a plain attendee, with no filtering. Since to and cc are added in turn,
   * an address in both lists appears twice.
   */
  private void addAttendees(CalendarItem c, EmailAddress[] contacts) {
    for (EmailAddress contact : contacts) {
      Attendee attendee = new Attendee();
      attendee.setAttendeeType(AttendeeType.RELATIONSHIP_ATTENDEE);
      attendee.setEmail(contact.getAddress());
      attendee.setName(contact.getDisplayName());
      SyncKeyInfo key = new SyncKeyInfo();
      AttendeeConverter.decodeAttendee(attendee, key);
      c.addAttendee(key);
    }
  }
  
  /**
   * Uses the account email, and the resulting event feeds the meeting message id built in
   * fillEmailMessage.
   */
  private CalendarEvent toCalendarEvent(CalendarItem calentar) {
    CalendarEvent ev = new CalendarEvent();
    AppointmentConverter.decodeItem(calentar, ev, syncContext.email);
    return ev;
  }
  
  /**
   * Passes 1, 2 and 3 through unchanged and sends every other action type to 0.
   */
  private int toBodyType(int actionType) {
    switch (actionType) {
    case 1:
      return 1;
    case 2:
      return 2;
    case 3:
      return 3;
    }
    return 0;
  }
  
  /**
   * Same pass-through of 1 to 3 and fallback to 0 as toBodyType, used by fillEmailMessage on the
   * way back to the server.
   */
  private int toImportance(int type) {
    switch (type) {
    case 1:
      return 1;
    case 2:
      return 2;
    case 3:
      return 3;
    }
    return 0;
  }
  
  /**
   * Inline attachments are marked encrypted and given the declared size in both size slots; others
   * get -1 in the second slot. Sizes are narrowed to int, so a size above Integer.MAX_VALUE wraps.
   */
  public static SyncAttachment toAttachment(Attachment attachment) {
    SyncAttachment result = null;
    if (attachment.inline) {
      result = new SyncAttachment(attachment.fileName, (int) attachment.size, (int) attachment.size, attachment.contentType);
      result.setEncrypted(true);
    } else {
      result = new SyncAttachment(attachment.fileName, (int) attachment.size, -1, attachment.contentType);
    }
    if (attachment.uniqueId != null) {
      result.setChecksum(attachment.uniqueId);
    }
    
    if (attachment.fileReference != null) {
      // A local file reference is stored as a file URI string built from the path.
      result.setAttachmentKey(Uri.fromFile(new File(attachment.fileReference)).toString());
    }
    
    // The location the attachment is fetched by is kept as the encoding (the remote_location
    // that the downloader reads); the MIME type as the content type (mime_type).
    result.setEncoding(attachment.contentLocation);
    
    return result;
  }
  
  /**
   * Sets only ids, the read flag and importance; with a null id, the server and parent ids stay
   * unset.
   */
  public EmailMessage createEmailMessage(Mail mail, SyncItemIdentifier id) {
    EmailMessage msg = new EmailMessage();
    if (id != null) {
      // The server id comes from the identifier's key. The parent id comes from its parent folder,
      // resolved through resolveLocalId and then the map.
      msg.setServerId(resolveServerId((ItemKey) id));
      msg.setParentId(getServerIdForIdentifier(id));
    }
    msg.setRead(Boolean.valueOf(!mail.isUnread()));
    msg.setIntValue(fromMessageClass(mail.getImportance()));
    return msg;
  }
  
  /**
   * Same as the identifier overload, except both ids are local keys translated directly by the
   * converter.
   */
  public EmailMessage createEmailMessage(Mail mail, int srcMsgId, int parentId) {
    EmailMessage msg = new EmailMessage();
    msg.setServerId(converter.getServerKeyForLocalKey(srcMsgId));
    msg.setParentId(converter.getServerKeyForLocalKey(parentId));
    msg.setRead(Boolean.valueOf(!mail.isUnread()));
    msg.setIntValue(fromMessageClass(mail.getImportance()));
    return msg;
  }
  
  /**
   * Loads the Mail from the settings store by the identifier's integer id and then fills a full
   * server message from it.
   */
  public EmailMessage createEmailMessage(SyncItemIdentifier id) {
    Mail mail = getMailForIdentifier(id);
    return toEmailMessage(mail, id);
  }
  
  /**
   * Builds a full message without server or parent ids.
   */
  public EmailMessage createEmailMessage(Mail mail) {
    return toEmailMessage(mail, null);
  }
  
  public EmailMessage toEmailMessage(Mail mail, int srcMsgId, int parentId) {
    EmailMessage msg = createEmailMessage(mail, srcMsgId, parentId);
    return fillEmailMessage(msg, mail);
  }
  
  public EmailMessage toEmailMessage(Mail mail, SyncItemIdentifier id) {
    EmailMessage syncItem = createEmailMessage(mail, id);
    return fillEmailMessage(syncItem, mail);
  }
  
  /**
   * Copies the content fields of a Mail onto a server message, the reverse of buildMessage. The
   * message id is generated near the end and then replaced when the mail carries calendar data.
   */
  private EmailMessage fillEmailMessage(EmailMessage msg, Mail mail) {
    msg.setSubject(mail.getSubject());
    msg.setDate(mail.getDeliveryTime().getTime());
    // HTML content forces read to true, overriding the value derived from unread in
    // createEmailMessage; this mirrors contentTypeOf.
    if ("text/html".equals(mail.getContentType())) {
      msg.setRead(true);
    }
    
    msg.setBody(mail.getBody());
    
    List attachments = mail.getAttachments();
    
    if (attachments != null) {
      for (SyncAttachment attachment : (List<SyncAttachment>) attachments) {
        msg.addAttachment(toAttachmentData(attachment));
      }
    }
    PartialSyncDataInfo dataInfo = mail.getBodyInfo();
    if (dataInfo != null) {
      // The missing size is half the full size minus requested, so a full size of 300 and a
      // requested size of 100 give 50.
      msg.setMissingBodySize(dataInfo.getFullSize() / 2 - dataInfo.getRequestedSize());
      // The body size sent to the server is the received part only.
      int bodySize = dataInfo.getRequestedSize();
      msg.setBodySize(bodySize);
    }
    msg.setActionType(toImportance(mail.getOriginalMsgAction()));
    
    // Zero means no original message. Otherwise its server id and its folder's server id are
    // looked up from the local key, and either is null when the map has no entry.
    int origMsgId = mail.getOriginalMsgId();
    if (origMsgId != 0) {
      SyncItem originalMessage = new SyncItem(getServerIdForLocal(origMsgId));
      msg.setOriginalMessage(originalMessage);
      originalMessage.setParentId(getFolderServerIdForLocal(origMsgId));
    }
    msg.setFrom(toEmailAddress(mail.getSender()));
    // Unlike reply-to, these are always set, as empty arrays when the mail has no recipients of a
    // type.
    msg.setTo(toEmailAddresses(mail, 0));
    msg.setCc(toEmailAddresses(mail, 1));
    msg.setBcc(toEmailAddresses(mail, 2));
    
    // Recipient info, which buildMessage fills from reply-to, goes back to reply-to. With none,
    // reply-to is left unset.
    int r = mail.getRecipientInfoCount();
    if (r > 0) {
      EmailAddress[] addresses = new EmailAddress[r];
      for (int i = 0; i < addresses.length; i++) {
        addresses[i] = toEmailAddress(mail.getRecipientInfo(i));
      }
      msg.setReplyTo(addresses);
    }
    msg.setMessageIdGenerated();
    
    // When the mail has calendar data, the reminder value picks a flag (4 when absent). That flag
    // is both added to the message and passed into the message id built from the event and the
    // account email.
    FeedEntry feedEntry = mail.getFeedEntry(ContactFields.CALENDAR_ITEM);
    if (feedEntry != null) {
      CalendarItem calItem = new CalendarItem(feedEntry);
      Integer reminderMinutes = calItem.getReminderMinutes();
      int msgFlags;
      if (reminderMinutes != null) {
        msgFlags = toReminderMinutes(reminderMinutes);
      } else {
        msgFlags = 4;
      }
      msg.addFlags(msgFlags);
      CalendarEvent ce = toCalendarEvent(calItem);
      msg.setMessageId(CalendarUtilities.buildMessageId(ce, syncContext.email, msgFlags));
    }
    
    return msg;
  }
  
  /**
   * Maps reminder values 3, 4, 5 and 6 to flags 16, 32, 64 and 8. Any other value, including the 1
   * that buildCalendarItem sets for flag 1, gives 4.
   */
  private int toReminderMinutes(int reminderMinutes) {
    switch (reminderMinutes) {
    case 3:
      return 16;
    case 4:
      return 32;
    case 5:
      return 64;
    case 6:
      return 8;
    }
    return 4;
  }
  
  /**
   * Rebuilds attachment data from a SyncAttachment. The size comes from the data info's full size,
   * and the encoding goes back to contentLocation, matching toAttachment.
   */
  private Attachment toAttachmentData(SyncAttachment attachment) {
    Attachment data = new Attachment();
    data.fileName = attachment.getFileName();
    
    data.contentType = attachment.getContentType();
    data.contentLocation = attachment.getEncoding();
    data.size = attachment.getDataInfo().getFullSize();
    return data;
  }
  
  /**
   * Always returns an array, which is empty when the mail has no recipients of that type.
   */
  private EmailAddress[] toEmailAddresses(Mail mail, int recipientType) {
    int r = mail.getRecipientCount(recipientType);
    EmailAddress[] addresses = new EmailAddress[r];
    for (int i = 0; i < r; i++) {
      addresses[i] = toEmailAddress(mail.getRecipient(recipientType, i));
    }
    return addresses;
  }
  
  /**
   * Keeps the name and address as stored, so a name quoted by toMailAddress stays quoted.
   */
  private EmailAddress toEmailAddress(MailAddress mailAddress) {
    return new EmailAddress(mailAddress.getAddress(), mailAddress.getDisplayName());
  }
  
  /**
   * Meeting data is stripped before the Mail is built unless hasFlag(896) holds, or the user is
   * not the organizer and hasFlag(3) holds. An existing map entry turns the delivery into update
   * type 2, or type 1 with flag 32 set if the entry has a pending change. In both of those cases,
   * flag 16 is cleared on the entry.
   */
  private void sendMessage(EmailMessage msg) {
    EventRecurrence recurrence = msg.getFolder();
    boolean isOrganizer;
    if (recurrence != null) {
      String organizer = recurrence.getRecurrenceRule();
      // The user counts as organizer when the account email appears anywhere in the organizer
      // string.
      isOrganizer = organizer != null && organizer.contains(syncContext.email);
      if ((isOrganizer || !msg.hasFlag(3)) && !msg.hasFlag(896)) {
        msg.setFolder(null);
        recurrence = null;
      }
    } else {
      isOrganizer = false;
    }
    SyncItem2 syncItem = toSyncItem(msg);
    SyncMapItem localItem = getConnection().findItem(syncItem.getSyncId());
    syncItem.setItemData(buildMessage(msg));
    if (localItem != null) {
      if (localItem.hasPendingChange()) {
        localItem.setFlag((short) 32);
        syncItem.setUpdateType(1);
      } else {
        syncItem.setUpdateType(2);
      }
      clearPendingMessage(msg);
    } else {
      // No map entry means a brand-new item, sent as update type 1.
      syncItem.setUpdateType(1);
    }
    // EasContentHandler runs the submission and waits for it. Other clients submit normally. Either way, the
    // outcome is recorded on the sync report.
    SyncService client = getClient();
    if (Result.isError(client instanceof EasContentHandler
        ? ((EasContentHandler) client).runWithWait(null, syncItem).getResult() : client.handleReceivedItem(null, syncItem).getResult())) {
      syncContext.getReporter().getEmailHelper().reportEmailNewMail(TransferResult.FAIL);
    } else {
      syncContext.getReporter().getEmailHelper().reportEmailNewMail(TransferResult.OK);
    }
    // queue a response for meetings organized by someone else
    if (recurrence != null && !isOrganizer) {
      String name = recurrence.getRecurrenceName();
      // The response keeps the recurrence name with the message's parent and server ids, and is
      // saved to the account's meeting request store.
      MeetingResponse response = new MeetingResponse(name, msg.getParentId(), msg.getServerId());
      syncContext.getAccountPreferences().getMeetingRequestStore().save(response);
    }
  }
  
  /**
   * Applies a server update by sending only the unread flag as update type 2. The client result is
   * neither checked nor reported.
   */
  private void moveMessage(BooleanPropertyNode msg) {
    SyncItem2 syncItem = toSyncItem(msg);
    syncItem.setItemData(newMessageFrom(msg));
    syncItem.setUpdateType(2);
    SyncService client = getClient();
    if (client instanceof EasContentHandler) {
      ((EasContentHandler) client).runWithWait(null, syncItem);
    } else {
      client.handleReceivedItem(null, syncItem);
    }
  }
  
  /**
   * Never returns null: a null input gets placeholder address text, and empty name or address
   * fields stay unset. Display names are quoted by Rfc822Token when they need it.
   */
  private static MailAddress toMailAddress(EmailAddress emailAddress) {
    MailAddress mailAddress = new MailAddress();
    if (emailAddress != null) {
      if (!isEmpty(emailAddress.getDisplayName())) {
        mailAddress.setDisplayName(Rfc822Token.quoteNameIfNecessary(emailAddress.getDisplayName()));
      }
      if (!isEmpty(emailAddress.getAddress())) {
        mailAddress.setAddress((emailAddress.getAddress()));
      }
    } else {
      mailAddress.setAddress("address missing");
    }
    return mailAddress;
  }
  
  private static boolean isEmpty(String string) {
    return string == null || string.length() == 0;
  }
  
  /**
   * Deletes the local copy of a message the server removed. When the server names a parent folder,
   * the delete is skipped unless it matches the folder of the mapped local item. After the client
   * call, the key mapping is removed.
   */
  private void deleteMessage(SyncItem msg) {
    SyncItem2 syncItem = toSyncItem(msg);
    if (msg.getParentId() != null) {
      if (!matchesServerId(msg, syncItem)) {
        return;
      }
    }
    syncItem.setUpdateType(3);
    SyncService client = getClient();
    if (client instanceof EasContentHandler) {
      ((EasContentHandler) client).runWithWait(null, syncItem);
    } else {
      client.handleReceivedItem(null, syncItem);
    }
    
    converter.deleteByLocalKey(converter.getOrCreateLocalKey(msg));
  }
  
  private boolean matchesServerId(SyncItem msg, SyncItem2 syncItem) {
    // A missing map entry gives a null folder id, so the comparison is false and the delete is
    // skipped.
    return msg.getParentId().equals(getFolderServerIdForLocal(syncItem.getSyncId()));
  }
  
  /**
   * Clears flag 16 on the map entry found through the message's server id; with no entry it does
   * nothing.
   */
  private void clearPendingMessage(SyncItem msg) {
    int cid = converter.getLocalKeyForServerKey(msg.getServerId());
    SyncMapItem item = getConnection().findItem(cid);
    if (item != null) {
      item.clearFlag((short) 16);
    }
  }
  
  /**
   * Null arrays are ignored, and so is any address whose converted address is empty, which
   * includes entries with no address at all.
   */
  private void addRecipients(Mail mail, EmailAddress[] addresses, int recipientType) {
    if (addresses != null) {
      for (EmailAddress emailAddress : addresses) {
        MailAddress mailAddress = toMailAddress(emailAddress);
        if (mailAddress.getAddress().length() != 0) {
          mail.addRecipient(recipientType, mailAddress);
        }
      }
    }
  }
  
  /**
   * Returns null when the local id has no map entry.
   */
  public String getServerIdForLocal(int cid) {
    SyncMapItem syncItem = getConnection().findItem(cid);
    return serverIdOf(syncItem);
  }
  
  private String serverIdOf(SyncMapItem syncItem) {
    return syncItem == null ? null : resolveServerId(syncItem.getNativeId());
  }
  
  public String getFolderServerId(SyncMapItem syncItem) {
    // The map item's folder id is translated to a server key by the converter; a null item gives
    // null.
    return syncItem == null ? null : converter.getServerKeyForLocalKey(Integer.valueOf(syncItem.getFolderId()));
  }
  
  public String getFolderServerIdForLocal(int cid) {
    SyncMapItem syncItem = getConnection().findItem(cid);
    return getFolderServerId(syncItem);
  }
  
  /**
   * The identifier's parent folder is resolved to a local id first, then looked up in the map.
   */
  public String getServerIdForIdentifier(SyncItemIdentifier id) {
    return getServerIdForLocal(resolveLocalId(id.getParentFolder()));
  }
  
  /**
   * A special folder id from the settings wins. When that is 0, the folder is looked up by
   * identifier and its item id is used, or 0 if nothing is found.
   */
  private int resolveLocalId(int scodeId) {
    int localId = getSettings().getFolderSpecialId(scodeId);
    if (localId == 0) {
      SyncMapItem[] sc = new SyncMapItem[1];
      getSettings().lookupItem(new FolderIdentifier(scodeId, localId), sc);
      localId = sc[0] != null ? sc[0].getItemId() : 0;
    }
    return localId;
  }
  
  /**
   * Parses the mapped item's native key as an integer. No entry or a non-numeric key gives -1,
   * which findParentMail treats as having no parent.
   */
  public int parseServerId(int cid) {
    SyncMapItem syncItem = getConnection().findItem(cid);
    if (syncItem != null) {
      try {
        return Integer.valueOf(syncItem.getNativeId().getKey()).intValue();
      } catch (NumberFormatException nfe) {
      }
    }
    return -1;
  }
  
  /**
   * Follows the original message id through the map to the stored mail. A null mail, no original
   * id or an unparsable key each give null.
   */
  public Mail findParentMail(Mail mail) {
    Mail result = null;
    
    if (mail != null && mail.hasOriginalMsgId()) {
      int srckey = parseServerId(mail.getOriginalMsgId());
      if (srckey >= 0) {
        result = getMailById(srckey);
      }
    }
    return result;
  }
  
  public Mail getMailForIdentifier(SyncItemIdentifier id) {
    return getMailById(id.getIntId());
  }
  
  public Mail getMailById(int id) {
    EmailData emailData = getSettings().getMail(id);
    return emailData != null ? emailData.getMessage() : null;
  }
  
  /**
   * Exposes the inherited converter, the same KeyMapper used for every id translation in this
   * class.
   */
  public KeyMapper getCodePage() {
    return converter;
  }
  
}
