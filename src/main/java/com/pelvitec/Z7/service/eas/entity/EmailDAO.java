/*
 * Converts email between the EAS protocol model (EmailMessage, Address, Attachment,
 * EasMeetingRequest) and the Z7 sync model (Mail, Z7MailAddress, Z7SyncAttachment, Z7Appointment),
 * and feeds incoming server changes to the Z7 sync content handler. saveContentToZ7 is the inbound
 * entry point: new items go through addItem, changed items through changeItem and deleted items
 * through addDeleted, each building a SyncItem2 and handing it to the handler. The convertToEas
 * overloads run the outbound direction, starting from convertUpdatedToEas for ids, read flag and
 * importance, then filling the rest in convertToEasInternal. The key mapper and sync map inherited
 * from AbstractMapper are the shared state that links local ids to server ids in both directions.
 */
package com.pelvitec.Z7.service.eas.entity;

import android.net.Uri;
import android.text.util.Rfc822Token;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.EasSDSyncContentHandlerImpl;
import com.pelvitec.Z7.service.eas.entity.assembler.Z7AppointmentAssembler;
import com.pelvitec.Z7.service.eas.entity.assembler.Z7MeetingParticipantAssembler;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.eas.protocol.entity.Address;
import com.pelvitec.eas.protocol.entity.Attachment;
import com.pelvitec.eas.protocol.entity.EmailBase;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.eas.protocol.entity.calendar.EasAttendee;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarEvent;
import com.pelvitec.eas.protocol.entity.calendar.EasMeetingRequest;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.eas.util.CalendarUtilities;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Mail;
import com.pelvitec.sync.Z7MailAddress;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7MeetingParticipant;
import com.pelvitec.sync.Z7PartialSyncDataInfo;
import com.pelvitec.sync.Z7SyncAttachment;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.sync.pim.Z7EmailData;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Mapper for the Email sync target; the account passed in supplies the connection info, the user's
 * own address, reporting and meeting-request preferences used by the conversions below.
 */
public class EmailDAO extends AbstractMapper
{

	public static final String EMAIL_TEXT_HTML = "text/html"; //$NON-NLS-1$
    public static final String EMAIL_TEXT_PLAIN = "text/plain"; //$NON-NLS-1$


    public EmailDAO(EASAccount account)
    {
        super(account, ExchangeSyncTask.SyncTarget.Email);
    }
    
    /**
     * Picks the content type from the HTML flag alone; convertToEasInternal does the reverse check
     * against EMAIL_TEXT_HTML, so any other Z7 content type maps back to non-HTML.
     */
    public static String getMessageTextType(final EmailMessage message)
    {
        return message.isHtml() ? EMAIL_TEXT_HTML : EMAIL_TEXT_PLAIN;
    }

    /**
     * Save the sync content for email sync. The input parameter is a
     * result from client sync; new, changed and deleted items are passed
     * on to the sync handler.
     *
     * @param content the sync content from eas
     */
    public void saveContentToZ7(ExchangeSyncContent<EmailMessage> content)
    {
        // first handle new items
        for (EmailMessage email: content.getNewItems()) {
            // New items come first, then changes, then deletions; addItem may also clear the prune
            // flag on an existing map entry for the same server id.
            addItem(email);
        }

        // updated items
        for (EmailMessage email : content.getChanged()) {
            changeItem(email);
        }

        // deleted items
        for (EmailMessage email : content.getDeleted()) {
            addDeleted(email);
        }
    }

    /**
     * Maps the EAS importance to the Z7 scale: 0 becomes 3, 2 becomes 7, and every other value,
     * including 1, becomes 5.
     */
    private short convertImportanceEAS2Z7(final int importance)
    {
        switch (importance)
        {
            case 0:
                return (short) 3;
            case 2:
                return (short) 7;
            default:
                return (short) 5;
        }
    }

    /**
     * Reverse of convertImportanceEAS2Z7: 7 becomes 2, 3 becomes 0, and any other value becomes 1,
     * so a round trip of 0, 1 or 2 returns the same value.
     */
    private int convertImportanceZ72EAS(final short importance)
    {
        switch (importance)
        {
            case 7:
                return 2;
            case 3:
                return 0;
            default:
                return 1;
        }
    }

    /**
     * Carries only the read state, inverted into Z7's unread flag; changeItem sends just this
     * reduced Mail for changed items, and convertToZ7 builds on it for new ones.
     */
    private Mail convertUpdatedToZ7(final EmailBase email)
    {
        final Mail z7mail = new Mail();
        z7mail.setUnread(!email.isReadFlag());
        return z7mail;
    }

    /**
     * Convert an easemail object to Mail object.
     *
     * @param easMail the easmail object to be converted.
     * @return the Mail object that converted from easMail.
     */
    public Mail convertToZ7(final EmailMessage easMail)
    {
        // Starts from the read-state-only Mail so the unread flag is set the same way for new and
        // changed items.
        final Mail z7mail = convertUpdatedToZ7(easMail);

        z7mail.setImportance(convertImportanceEAS2Z7(easMail.getImportanceFlag()));
        z7mail.setSubject(easMail.getSubject());

        Long timeStamp = easMail.getTimeStamp();
        if (timeStamp != null) {
        	z7mail.setDeliveryTime(new Date(timeStamp.longValue()));
        }
        
        z7mail.setBody(easMail.getText());
        z7mail.setContentType(getMessageTextType(easMail));

        if (easMail.isTruncated())
        {
            Z7PartialSyncDataInfo bodyInfo = new Z7PartialSyncDataInfo();

            // The requested size is the length of the text already received, so the body must be
            // non-null when the message is truncated.
            int existing = z7mail.getBody().length();
            bodyInfo.setRequestedSize(existing);
            int fullSize = easMail.getMissingBodySize() + existing;

            // the full size is reported as twice the complete text size
            int factor = 2;
            // For example, a 400-character received body with 600 characters missing gives a full
            // size of 1000, stored as 2000; convertToEasInternal halves it again when rebuilding
            // the EAS message.
            bodyInfo.setFullSize(fullSize * factor);

            z7mail.setBodyInfo(bodyInfo);

            // HTML is offered as an additional content type only for truncated plain-text mail on
            // a connection that supports HTML.
            if (!easMail.isHtml() && mAccount.getConnectionManager().getEasConnectionInfo().supportsHtml())
            {
                z7mail.addAvailableContentType(EMAIL_TEXT_HTML);
            }
        }

        // sender, original email action and email id
        z7mail.setSender(convertToZ7Address(easMail.getFrom()));
        // Action types 1 to 3 are passed through unchanged and any other value becomes 0.
        z7mail.setOriginalMessageAction(convertOriginatorToZ7(easMail.getActionType()));

        SyncItem originalMessage = easMail.getOriginalMessage();
        if (originalMessage != null) {
            // The original message reference is stored as the local key the key mapper holds for
            // that server id.
            z7mail.setOriginalMessageId(mKeyMapper.getLocalKey(originalMessage.getServerId()));
        }

        // follow up status
        z7mail.setFollowUpStatus(0);

        // read receipt
        z7mail.setReadReceiptPending(false);
        z7mail.setOmitReadReceipt(false);

        // TO, CC, and BCC
        updateZ7Addresses(z7mail, easMail.getTo(), 0);
        // Recipient type 0 is TO, 1 is CC and 2 is BCC; convertToEasInternal reads them back with
        // the same numbers.
        updateZ7Addresses(z7mail, easMail.getCC(), 1);
        updateZ7Addresses(z7mail, easMail.getBCC(), 2);

        // reply to address
        Address[] replyToAddresses = easMail.getReplyTo();
        if (replyToAddresses != null)
        {
            for (Address inReplyToAddress : replyToAddresses)
            {
            	z7mail.addReplyToAddress(convertToZ7Address(inReplyToAddress));
            }
        }

        // Each EAS attachment is converted on its own; a null list leaves the Mail without
        // attachments.
        List<Attachment> easAttachments = easMail.getAttachments();
        if(easAttachments != null)
        {
            for (Attachment easAttachment : easAttachments) {
				z7mail.addAttachment(convertAttachmentToZ7(easAttachment));
			}
        }

        EasMeetingRequest easMeetingRequest = easMail.getMeetingRequest();
        if (easMeetingRequest != null) {
            Z7Appointment apt = convertMeetingRequestToZ7(easMeetingRequest, easMail);

            // When the meeting request names a recurrence id, a copy of the appointment with that
            // recurrence id is added as an exception of the same appointment.
            Date exceptionDate = easMail.getMeetingRequest().getRecurrencId();

            if(exceptionDate != null) {
                Z7Appointment z7ex = new Z7Appointment(apt);

                z7ex.setRecurrenceId(exceptionDate);
                apt.addException(z7ex);
            }

            // The appointment is stored under the meeting-data key, which convertToEasInternal
            // reads back with getIntArrayMap.
            z7mail.put(Z7Constants.Z7_KEY_MAIL_MEETING_DATA, apt);
        }
       
        if(easMail.isVoicemail()) {
        	// Voicemail messages get Z7 message type 6; other messages keep the default type of a
        	// new Mail.
        	z7mail.setMessageType((short) 6);
        }

        return z7mail;
    }

    /**
     * Builds the appointment carried inside a meeting-request mail: base fields from the
     * assembler, time zone, global id from the UID bytes, a meeting status from the email flags,
     * the organizer, and every TO and CC recipient as an attendee.
     */
    private Z7Appointment convertMeetingRequestToZ7(EasMeetingRequest emr, EmailMessage email)
    {
        Z7Appointment z7appt = new Z7Appointment();
        Z7AppointmentAssembler.buildBaseAppointment(emr, z7appt);

        // set meeting time zone
        TimeZone appointmentTz = emr.getTimeZone();

        if (appointmentTz != null) {
            z7appt.setTimeZone(Z7ClientCalendarSyncDataStore.timeZoneToZ7TimeZone(appointmentTz));
        }

        // The global meeting id is the UID's bytes in the platform default charset.
        z7appt.setGlobalMeetingId(emr.getUid().getBytes());

        // set meeting status
        if (email.hasFlag(1))
            z7appt.setMeetingStatus(1);
        else if (email.hasFlag(2))
            z7appt.setMeetingStatus(6);
        else if (email.hasFlag(128))
            z7appt.setMeetingStatus(3);
        else if (email.hasFlag(256))
            z7appt.setMeetingStatus(4);
        else if (email.hasFlag(512))
            z7appt.setMeetingStatus(5);

        // set organizer info
        String organizer = emr.getOrganizer();

        if (organizer != null)
        {
            // Only the first parsed address of the organizer string is used; an organizer that
            // parses to no addresses leaves the organizer unset.
            Address[] organizerAddresses = Address.parse(organizer);

            if (organizerAddresses.length > 0)
            {
                EasAttendee attendee = new EasAttendee();

                attendee.setRelationship(EasAttendee.Relationship.RELATIONSHIP_ORGANIZER);
                attendee.setName(organizerAddresses[0].getPersonal());
                attendee.setEmail(organizerAddresses[0].getAddress());

                Z7MeetingParticipant participant = new Z7MeetingParticipant();

                // The assembler fills the Z7 participant from the EasAttendee built here, so the
                // organizer goes through the same path as ordinary attendees.
                Z7MeetingParticipantAssembler.buildParticipant(attendee, participant);
                z7appt.setOrganizer(participant);
            }
        }

        // set attendee info
        Address[] recipients = email.getTo();
        if (recipients != null)
            recipientsToAttendees(z7appt, recipients);

        recipients = email.getCC();
        if (recipients != null)
            recipientsToAttendees(z7appt, recipients);

        return z7appt;
    }

    /**
     * Adds each address as an attendee in array order; duplicate addresses across TO and CC are
     * added more than once.
     */
    private void recipientsToAttendees(Z7Appointment z7appt, Address[] recipients)
    {
        for (Address add : recipients)
        {
            EasAttendee attendee = new EasAttendee();

            attendee.setRelationship(EasAttendee.Relationship.RELATIONSHIP_ATTENDEE);
            attendee.setName(add.getPersonal());
            attendee.setEmail(add.getAddress());

            Z7MeetingParticipant attendeeParticipant = new Z7MeetingParticipant();

            Z7MeetingParticipantAssembler.buildParticipant(attendee, attendeeParticipant);
            z7appt.addAttendee(attendeeParticipant);
        }
    }

    /**
     * Builds the EAS calendar event from the Z7 appointment, passing the account's own address to
     * the assembler.
     */
    private EasCalendarEvent convertZ7AppointmentToEas(Z7Appointment z7appt)
    {
        EasCalendarEvent event = new EasCalendarEvent();

        Z7AppointmentAssembler.buildEasEvent(z7appt, event, mAccount.m_email);
        return event;
    }

    /**
     * Identity for 1, 2 and 3; anything else collapses to 0.
     */
    private int convertOriginatorToZ7(int originator) {
        switch (originator)
        {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Same mapping as convertOriginatorToZ7, used on the outbound side.
     */
    private int convertOriginatorToEas(int originator)
    {
        switch (originator)
        {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 0;
        }
    }


    /**
     * Convert attachments to Z7SyncAttachment
     *
     * @param attachment the EAS attachment
     * @return the converted Z7 attachment
     */
    public static Z7SyncAttachment convertAttachmentToZ7(final Attachment attachment)
    {
        Z7SyncAttachment syncAttachment;

        //if attachment is downloaded - its full size is available
        if(attachment.mIsDownloaded) {
            // A downloaded attachment reports its size as both the size and the second size
            // argument; sizes above Integer.MAX_VALUE lose their upper bits in the int cast.
            syncAttachment = new Z7SyncAttachment(attachment.mFileName, (int) attachment.mSize,
                    (int) attachment.mSize, attachment.mMimeType);
            syncAttachment.setIsDownloaded(true);
        } else {
            // A not-yet-downloaded attachment passes -1 as the second size, leaving it marked
            // unknown.
            syncAttachment = new Z7SyncAttachment(attachment.mFileName, (int) attachment.mSize, -1, attachment.mMimeType);
        }

        if(attachment.mContentId != null) {
        	syncAttachment.setContentId(attachment.mContentId);
        }
        if(attachment.mContentUri != null) {
            syncAttachment.setContentUri(Uri.fromFile(new File(attachment.mContentUri)).toString());
        }

        syncAttachment.setContentLocation(attachment.mLocation);

        return syncAttachment;
    }

    /**
     * Sets server and parent ids only when an identifier is given, so convertToEas(Mail) produces
     * a message without ids.
     */
    public EmailMessage convertUpdatedToEas(final Mail z7mail, final SDSyncItemIdentifier id)
    {
        EmailMessage easMail = new EmailMessage();

        if (id != null)
        {
            // The server key and parent key are resolved through the sync map and the email data
            // store rather than the key mapper.
            easMail.setServerId(getEasServerKey(id));
            easMail.setParentId(getEasServerParentKey(id));
        }

        easMail.setReadFlag(!z7mail.getUnread());
        easMail.setImportanceFlag(convertImportanceZ72EAS(z7mail.getImportance()));

        return easMail;
    }

    /**
     * Convert an Mail back to EasEmail based on the cached related information
     *
     * @param z7mail the mail to convert
     * @param id the local id of the mail
     * @param parentId the local id of the parent folder
     * @return the converted EAS mail
     */
    public EmailMessage convertUpdatedToEas(final Mail z7mail, final int id, final int parentId)
    {
        EmailMessage easMail = new EmailMessage();

        // Unlike the identifier overload, this one always looks up both ids in the key mapper, so
        // an unknown local id yields whatever the mapper returns for a missing key.
        easMail.setServerId(mKeyMapper.getServerKey(Integer.valueOf(id)));
        easMail.setParentId(mKeyMapper.getServerKey(Integer.valueOf(parentId)));
        easMail.setReadFlag(!z7mail.getUnread());
        easMail.setImportanceFlag(convertImportanceZ72EAS(z7mail.getImportance()));

        return easMail;
    }

    public EmailMessage convertToEas(final SDSyncItemIdentifier id)
    {
        // Loads the mail from the email data store by the identifier's int id, then converts it
        // with the same identifier.
        return convertToEas(getZ7mail(id), id);
    }

    public EmailMessage convertToEas(final Mail z7mail)
    {
        return convertToEas(z7mail, null);
    }

    public EmailMessage convertToEas(final Mail z7mail, final int id, final int parentId)
    {
        EmailMessage easMail = convertUpdatedToEas(z7mail, id, parentId);
        return convertToEasInternal(easMail, z7mail);
    }

    public EmailMessage convertToEas(final Mail z7mail, final SDSyncItemIdentifier id)
    {
        EmailMessage easMail = convertUpdatedToEas(z7mail, id);
        return convertToEasInternal(easMail, z7mail);
    }

    /**
     * Fills every field beyond id, read flag and importance: subject, time, body, attachments,
     * partial-body sizes, original message, addresses, reply-to, client id and, for meeting mail,
     * a meeting status flag plus a calendar attachment.
     */
    private EmailMessage convertToEasInternal(EmailMessage easMail, final Mail z7mail)
    {
        easMail.setSubject(z7mail.getSubject());
        easMail.setTimeStamp(z7mail.getDeliveryTime().getTime());

        if (EMAIL_TEXT_HTML.equals(z7mail.getContentType()))
            easMail.setIsHtml(true);

        easMail.setText(z7mail.getBody());

        List<?> attachments = z7mail.getAttachmentList();
        if (attachments != null)
        {
            // The attachment list is treated as holding only Z7SyncAttachment objects; any other
            // element type fails the cast here.
            for (Z7SyncAttachment att : (List<Z7SyncAttachment>) attachments)
            {
                easMail.addAttachment(convertAttachmentToEas(att));
            }
        }

        Z7PartialSyncDataInfo bodyInfo = z7mail.getBodyInfo();
        if (bodyInfo != null)
        {
            // The full size is stored as twice the complete text size, so the missing size is half
            // the full size minus the requested size. For a body info holding 3000 and 1000, this
            // gives 500.
            easMail.setMissingBodySize(bodyInfo.getFullSize() / 2 - bodyInfo.getRequestedSize());
            // The existing size is the requested size, so the missing and existing sizes add up to
            // half the stored full size.
            easMail.setExistingBodySize(bodyInfo.getRequestedSize());
        }

        easMail.setActionType(convertOriginatorToEas(z7mail.getOriginalMessageAction()));

        int originalId = z7mail.getOriginalMessageId();
        // An original message id of 0 means none; otherwise a reference item is built with the
        // server key and parent key looked up through the sync map.
        if (originalId != 0)
        {
            SyncItem originalMessage = new SyncItem(getEasServerKey(originalId));
            easMail.setOriginalMessage(originalMessage);
            originalMessage.setParentId(getEasServerParentKey(originalId));
        }

        easMail.setFrom(convertAddress(z7mail.getSender()));

        // An empty recipient list becomes an empty array rather than null.
        easMail.setTo(convertAddresses(z7mail, 0));
        easMail.setCC(convertAddresses(z7mail, 1));
        easMail.setBCC(convertAddresses(z7mail, 2));

        // Reply-To Information
        int replyToSize = z7mail.getReplyToAddressCount();
        // Reply-to is left unset when the mail has none, unlike TO, CC and BCC which are always
        // set.
        if (replyToSize > 0)
        {
            Address[] replyTo = new Address[replyToSize];
            for (int i = 0; i < replyTo.length; i++)
            {
                replyTo[i] = convertAddress(z7mail.getReplyToAddress(i));
            }
            easMail.setReplyTo(replyTo);
        }

        easMail.generateClientId();

        FeedEntry meetingInfo = z7mail.getIntArrayMap(Z7Constants.Z7_KEY_MAIL_MEETING_DATA);
        if (meetingInfo != null)
        {
            Z7Appointment appt = new Z7Appointment(meetingInfo);
            // Status 4 is the flag used when the stored appointment has no meeting status.
            int meetingStatus = 4;

            Integer status = appt.getMeetingStatus();
            if (status != null)
            {
                meetingStatus = convertZ7MeetingStatus(status.intValue());
            }

            // The same status value is both added as a flag on the message and passed to the
            // calendar attachment builder.
            easMail.addFlag(meetingStatus);

            easMail.addAttachment(CalendarUtilities.createMessageForEntity(convertZ7AppointmentToEas(appt),
                                                                           mAccount.m_email,
                                                                           meetingStatus));
        }

        return easMail;
    }

    /**
     * Scans the whole sync map in order and returns the first entry whose native id is an
     * SDSyncItemIdentifier with the given int id, or null when none matches.
     */
    private Z7SyncMapItem getSyncMapItemByNativeId(int nativeId)
    {
        Integer srcNativeId = nativeId;
        
        for (Iterator<?> iter = getSyncMap().getMapIterator(); iter.hasNext();)
        {
        	Z7SyncMapItem item = (Z7SyncMapItem)iter.next();
        	ItemKey id = item.getNativeId();
        	
        	if (id instanceof SDSyncItemIdentifier
        	        && srcNativeId.equals(((SDSyncItemIdentifier) id).getId()))
            {
                return item;
            }
        }
        
        return null;
    }

    /**
     * Maps Z7 meeting status to an EAS message flag: 3 gives 16, 4 gives 32, 5 gives 64, 6 gives
     * 8, and anything else gives 4.
     */
    private int convertZ7MeetingStatus(int status)
    {
        switch (status)
        {
            case 3:
                return 16;
            case 4:
                return 32;
            case 5:
                return 64;
            case 6:
                return 8;
            default:
                return 4;

        }
    }

    private Attachment convertAttachmentToEas(Z7SyncAttachment att)
    {
        Attachment easAtt = new Attachment();

        easAtt.mFileName = att.getFilename();
        easAtt.mLocation = att.getContentLocation();
        easAtt.mMimeType = att.getContentType();
        // The size sent to EAS is the full size from the attachment's data info.
        easAtt.mSize = att.getDataInfo().getFullSize();

        return easAtt;
    }

    /**
     * Builds one EAS address per recipient of the given type, in index order, so the array length
     * equals the recipient count.
     */
    private Address[] convertAddresses(final Mail z7Mail, final int recipientType)
    {
        Address[] addresses = new Address[z7Mail.getRecipientCount(recipientType)];

        for (int index = 0; index < addresses.length; index++)
        {
            addresses[index] = convertAddress(z7Mail.getRecipient(recipientType, index));
        }

        return addresses;
    }

    private Address convertAddress(Z7MailAddress address)
    {
        // Takes the address and display name as stored, including any quoting applied by
        // convertToZ7Address.
        return new Address(address.getAddress(), address.getDisplayName());
    }

    /**
     * Called when a new item was added.
     *
     * @param syncItem The new item.
     */
    private void addItem(EmailMessage syncItem) {
        // A meeting request is dropped from the message when it is our own meeting or lacks flag
        // 3, unless flag 896 is present; 896 is the sum of the 128, 256 and 512 flags tested in
        // convertMeetingRequestToZ7.
        EasMeetingRequest emr = syncItem.getMeetingRequest();
		boolean isMeetingRequest = emr != null;
		boolean ourMeeting = false;

		if( isMeetingRequest ) {
			String org = emr.getOrganizer();
			ourMeeting = org != null && org.contains( mAccount.m_email );

			if( ( ourMeeting || !syncItem.hasFlag( 3 ) ) && !syncItem.hasFlag( 896 ) ) {
				// Clearing both the message field and emr keeps the appointment out of the
				// converted Mail and skips the meeting-request mapping at the end.
				syncItem.setMeetingRequest(emr = null);
			}
		}

        SyncItem2	z7Item = getZ7SyncItem( syncItem );
        Z7SyncMapItem z7MapItem = getSyncMap().getItem(z7Item.getId());
        Mail mail = convertToZ7(syncItem);

        z7Item.setItemData(mail);

        // An existing map entry means the server id is already known: a removed entry gets state
        // flag 32 on its latest item and the item is sent as type 1, while a live entry is sent as
        // type 2 and loses its prune flag.
        if (z7MapItem != null) {
			if (z7MapItem.isRemoved()) {
				z7MapItem.getLatestItem().addStateFlags( (short) 32 );
				z7Item.setUpdateType(1);
			} else {
				z7Item.setUpdateType(2);
			}

            clearPruneFlag( syncItem );
        } else {
            // With no map entry the item is sent as type 1.
            z7Item.setUpdateType(1);
        }

        Result			result;
        Z7SyncContentHandler    handler = getSyncHandler();

        if (handler instanceof EasSDSyncContentHandlerImpl) {
            // The scheduler path is used when the handler is the EAS implementation; both paths
            // give a result that decides the report below.
            result = ((EasSDSyncContentHandlerImpl) handler).processReceivedItemInScheduler(null, z7Item).getResult();
        } else {
            result = handler.processReceivedItem(null, z7Item).getResult();
        }

        // Each new email is reported as one transfer, OK or FAIL from the handler result.
        if (Result.Z7_FAILED( result )) {
			mAccount.getReportFactory().createEmailReport().reportNewEmail(TransferResult.FAIL);
		} else {
			mAccount.getReportFactory().createEmailReport().reportNewEmail(TransferResult.OK);
		}

        // The meeting-request mapping links the UID to the folder and server id; it is recorded
        // only for meetings kept on the message that are not organized by this account.
        if (emr != null && !ourMeeting) {
            String uid = emr.getUid();
            MeetingRequestMapItem entry = new MeetingRequestMapItem(uid, syncItem.getParentId(), syncItem.getServerId());
            mAccount.getEasAccountPreferences().getMeetingRequestMapper().create(entry);
        }
    }

    /**
     * Called when an item was changed.
     *
     * @param syncItem The changed item.
     */
    private void changeItem(final EmailBase syncItem)
    {
        // Changed items carry only the read state and are always sent as type 2; the handler
        // result is not checked.
        SyncItem2	z7Item = getZ7SyncItem(syncItem);

        z7Item.setItemData(convertUpdatedToZ7(syncItem));

        z7Item.setUpdateType(2);

        Z7SyncContentHandler	handler = getSyncHandler();

        if (handler instanceof EasSDSyncContentHandlerImpl) {
        	((EasSDSyncContentHandlerImpl)handler).processReceivedItemInScheduler(null, z7Item);
        } else {
        	handler.processReceivedItem(null, z7Item);
        }
    }

    /**
     * A null address yields the placeholder text as the address; empty name or address parts are
     * left unset, and a non-empty name is quoted by Rfc822Token when it needs it.
     */
    private static Z7MailAddress convertToZ7Address(final Address inAddress)
    {
        Z7MailAddress address = new Z7MailAddress();

        if (inAddress != null)
        {
            if (!isEmptyString(inAddress.getPersonal()))
            {
                address.setDisplayName(Rfc822Token.quoteNameIfNecessary(inAddress.getPersonal()));
            }

            if (!isEmptyString(inAddress.getAddress()))
            {
                address.setAddress(inAddress.getAddress());
            }
        } else {
        	address.setAddress( "address missing" );
        }

        return address;
    }

    private static boolean isEmptyString(String str)
    {
        return str == null || str.length() == 0;
    }


    /**
     * Called when a deleted item needs to be removed.
     *
     * @param syncItem The deleted item.
     */
    private void addDeleted(SyncItem syncItem)
    {
        // The deletion is processed only when the server gives no parent or the parent matches the
        // one mapped for this item, so a deletion reported for another folder is ignored and its
        // key mapping is kept.
        SyncItem2	z7Item = getZ7SyncItem(syncItem);

        if (syncItem.getParentId() == null || isEqualsParentFolderId(syncItem, z7Item))
        {
            // explicit mark as deleted

            z7Item.setUpdateType(3);

            Z7SyncContentHandler    handler = getSyncHandler();

            if (handler instanceof EasSDSyncContentHandlerImpl) {
                ((EasSDSyncContentHandlerImpl) handler).processReceivedItemInScheduler(null, z7Item);
            } else {
                handler.processReceivedItem(null, z7Item);
            }

            // remove from key mapping
            mKeyMapper.remove(mKeyMapper.getLocalKey(syncItem));
        }
    }

    private boolean isEqualsParentFolderId(SyncItem syncItem, SyncItem2 z7Item)
    {
        // Compares the server's parent id with the parent key found through the sync map; a null
        // key from the map never equals the non-null parent id.
        return syncItem.getParentId().equals(getEasServerParentKey(z7Item.getId()));
    }

    /**
     * Clear the prune flag.
     *
     * @param syncItem The item.
     */
    private void clearPruneFlag(SyncItem syncItem)
    {
    	// State flag 16 is cleared on the sync map entry found through the local key of the server
    	// id; a missing entry is ignored.
    	int itemId = mKeyMapper.getLocalKey( syncItem.getServerId() );
    	Z7SyncMapItem item = getSyncMap().getItem( itemId );

    	if( item != null ) {
            item.clearStateFlags( (short) 16 );
        }
    }



    /**
     * Helper method to add the converted addresses to a mail message as recipients.
     * Addresses that convert to an empty address are skipped.
     *
     * @param z7mail to update
     * @param addresses list of address to convert
     * @param type to be used for setting the address in the mail message (TO, CC, BCC)
     */
    private void updateZ7Addresses(final Mail z7mail, final Address[] addresses, final int type)
    {
        if (addresses != null)
        {
            for (Address address : addresses)
            {
                Z7MailAddress z7address = convertToZ7Address(address);

                // Recipients whose converted address is empty are skipped, so the recipient count
                // can be lower than the input array length.
                if (z7address.getAddress().length() != 0)
                    z7mail.addRecipient(type, z7address);
            }
        }
    }

	public String getEasServerKey( int itemId )
	{
		// Returns null when the sync map has no entry for the id.
		return getEasServerKey( getSyncMap().getItem( itemId ) );
	}

	private String getEasServerKey( Z7SyncMapItem item )
	{
		// Resolves the server key from the map entry's native id.
		return item == null? null : getEasServerKey( item.getNativeId() );
	}

	public String getEasServerParentKey( Z7SyncMapItem item )
	{
		// Resolves the server key of the entry's parent folder, or null without an entry.
		return item == null? null : getEasServerKey( item.getParentFolderId() );
	}

	public String getEasServerParentKey( int itemId )
	{
		return getEasServerParentKey( getSyncMap().getItem( itemId ) );
	}

	public String getEasServerParentKey( SDSyncItemIdentifier id )
	{
        // The folder id is first turned into a sync id by getFolderSyncId, then resolved to a
        // server key.
        return getEasServerKey(getFolderSyncId(id.getParentFolderId()));
	}

    private int getFolderSyncId(int folderId) {
        // A special id other than 0 is used directly; otherwise the folder's map item is looked up
        // with that 0, and when no item exists the result stays 0.
        int id = getEmailDataStore().getSpecialId(folderId);
        if(id == 0) {
            Z7SyncMapItem folderItem = getEmailDataStore().getMapItem(new Z7MailFolderIdentifier(folderId, id));
            if(folderItem != null) {
                id = folderItem.getItemId();
            }
        }
        return id;
    }

    /**
     * Get the Local (Z7) ID from sync ID
     * @param syncId the sync map id
     * @return Z7 ID, or -1 if it is not known
     */
    public int getZ7LocalIdFromSyncId(final int syncId) {
    	// -1 is returned both when the sync map has no entry and when the native id string is not
    	// an integer.
    	int z7Id = -1;

    	Z7SyncMapItem syncMapItem = getSyncMap().getItem(syncId);

    	if(syncMapItem != null) {
            try {
                final String nativeIdString = syncMapItem.getNativeId().toNativeId();
                // For example, a native id string of "42" gives 42, while "abc" throws
                // NumberFormatException and gives -1.
                z7Id = Integer.valueOf(nativeIdString);
            } catch (NumberFormatException e) {
                z7Id = -1;
            }
        }

    	return z7Id;
    }

    public Mail getZ7OriginalMail(final SDSyncItemIdentifier id)
    {
    	return getZ7OriginalMail(getZ7mail(id));
    }
    
    public Mail getZ7OriginalMail(final Mail z7mail)
    {
    	Mail originalMsg = null;
    	
    	if (z7mail != null && z7mail.hasOriginalMessageId())
    	{
    		int originalMsgId = z7mail.getOriginalMessageId();
    		// The stored original message id is a sync map id, so it is translated to a local id
    		// before loading the mail.
    		int z7LocalId = getZ7LocalIdFromSyncId(originalMsgId);
    		// valid id
    		if (z7LocalId >= 0)
    		{
    			originalMsg = getZ7mail(z7LocalId);
    		}
    	}
    	
    	return originalMsg;
    }
    
    public Mail getZ7mail(final SDSyncItemIdentifier id)
    {
    	return getZ7mail(id.getIntId());
    }

    public Mail getZ7mail(final int id)
    {
    	Z7EmailData z7EmailData = getEmailDataStore().getMail(id);
    	// Returns null when the data store has no mail for the id.
    	return z7EmailData != null ? z7EmailData.asZ7Mail() : null;
    }

    public KeyMapper getKeyMapper()
    {
    	// Exposes the mapper shared with AbstractMapper, so changes made through it affect the
    	// lookups in this class.
    	return mKeyMapper;
    }
}
