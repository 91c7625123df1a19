/*
 * Lists every reportable action, pairing a prototype report entry, whose type byte serves as the
 * action's code, with the name used for its block in the report. The helpers pick a constant, read
 * its code and build a new entry with that code; for example reportEmailSent builds a
 * SizedReportEntry from EMAIL_SENT's code, and EMAIL_SENT's prototype is also a SizedReportEntry.
 * ChangeType chooses among the contact and calendar sync constants for ItemReportHelper.
 * ReportTypeRegistry walks values() once and registers, under each constant's code, a
 * ReportTypeDescriptor built from its prototype and wire name.
 */
package com.pelvitec.Z7.service.reporting.helpers.types;

import com.pelvitec.Z7.service.reporting.entries.ContactReportEntry;
import com.pelvitec.Z7.service.reporting.entries.FieldBasedReportEntry;
import com.pelvitec.Z7.service.reporting.entries.MeetingStatusReportEntry;
import com.pelvitec.Z7.service.reporting.entries.SizedReportEntry;
import com.pelvitec.Z7.service.reporting.entries.StatusReportEntry;
import com.pelvitec.Z7.service.reporting.entries.TypedReportEntry;

/**
 * Codes are passed explicitly to each prototype rather than taken from ordinal(), so moving a
 * constant keeps its code. Because registerAll uses each code as the registration key, a new
 * constant needs a code that no other constant uses.
 */
public enum ReportType {
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.EmailReportHelper#reportEmailSent(TransferResult, long)
     */
    EMAIL_SENT(new SizedReportEntry((byte) 0), "email_sent"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.EmailReportHelper#reportEmailDelete(TransferResult)
     */
    EMAIL_DELETE(new StatusReportEntry((byte) 1), "email_delete"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.EmailReportHelper#reportEmailReply(TransferResult, int)
     */
    EMAIL_REPLY(new SizedReportEntry((byte) 2), "email_reply"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.EmailReportHelper#reportEmailForward(TransferResult, int)
     */
    EMAIL_FORWARD(new SizedReportEntry((byte) 3), "email_forward"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.EmailReportHelper#reportEmailAttachmentSent(TransferResult, long, String)
     */
    EMAIL_ATTACHMENT_SENT(new TypedReportEntry((byte) 4), "email_attachment_sent"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.EmailReportHelper#reportEmailMarkReadState(TransferResult, boolean)
     */
    EMAIL_MARK_READ(new StatusReportEntry((byte) 5), "email_mark_read"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.EmailReportHelper#reportEmailMarkReadState(TransferResult, boolean)
     */
    EMAIL_MARK_UNREAD(new StatusReportEntry((byte) 6), "email_mark_unread"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.EmailReportHelper#reportEmailReadMore(TransferResult)
     */
    EMAIL_READ_MORE(new StatusReportEntry((byte) 7), "email_read_more"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.EmailReportHelper#reportEmailNewMail(TransferResult)
     */
    EMAIL_NEW_MAIL(new StatusReportEntry((byte) 8), "email_new_mail"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.EmailReportHelper#reportEmailNewFolder(TransferResult)
     */
    EMAIL_NEW_FOLDER(new StatusReportEntry((byte) 9), "email_new_folder"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.EmailReportHelper#reportEmailDownloadAttachment(TransferResult, File)
     */
    EMAIL_DOWNLOAD_ATTACHMENT(new TypedReportEntry((byte) 10), "email_download_attachment"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.EmailReportHelper#reportEmailMove(TransferResult)
     */
    EMAIL_MOVE(new StatusReportEntry((byte) 11), "email_move"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.ContactReportHelper#reportClientContactAdd(TransferResult, boolean, boolean)
     */
    CONTACT_CLIENT_ADDS(new ContactReportEntry((byte) 12), "contact_client_adds"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.ContactReportHelper#reportClientChanges(TransferResult)
     */
    CONTACT_CLIENT_CHANGES(new StatusReportEntry((byte) 13), "contact_client_changes"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.ContactReportHelper#reportClientDeletes(TransferResult)
     */
    CONTACT_CLIENT_DELETES(new StatusReportEntry((byte) 14), "contact_client_deletes"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.ContactReportHelper#reportServerAdds(TransferResult)
     */
    CONTACT_SERVER_ADDS(new StatusReportEntry((byte) 15), "contact_server_adds"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.ContactReportHelper#reportServerChanges(TransferResult)
     */
    CONTACT_SERVER_CHANGES(new StatusReportEntry((byte) 16), "contact_server_changes"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.ContactReportHelper#reportServerDeletes(TransferResult)
     */
    CONTACT_SERVER_DELETES(new StatusReportEntry((byte) 17), "contact_server_deletes"),
    /**
     * registerAll covers every constant in values(), so this type's descriptor is registered under
     * its code like all the others.
     */
    CONTACT_RETRIEVE_DETAILS(new StatusReportEntry((byte) 18), "contact_retrieve_details"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.ContactReportHelper#reportRemoteContactSearch(TransferResult)
     */
    CONTACT_REMOTE_SEARCH(new StatusReportEntry((byte) 19), "contact_remote_search"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.CalendarReportHelper#reportMeetingResponse(int)
     */
    CALENDAR_RESPOND_MEETING_REQUEST(new MeetingStatusReportEntry((byte) 20),
            "calendar_respond_meeting_request"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.CalendarReportHelper#reportClientAdds(TransferResult)
     */
    CALENDAR_CLIENT_MEETING_ADDS(new StatusReportEntry((byte) 21), "calendar_client_meeting_adds"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.CalendarReportHelper#reportClientChanges(TransferResult)
     */
    CALENDAR_CLIENT_MEETING_CHANGES(new StatusReportEntry((byte) 22), "calendar_client_meeting_changes"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.CalendarReportHelper#reportClientDeletes(TransferResult)
     */
    CALENDAR_CLIENT_MEETING_DELETES(new StatusReportEntry((byte) 23), "calendar_client_meeting_deletes"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.CalendarReportHelper#reportServerAdds(TransferResult)
     */
    CALENDAR_SERVER_MEETING_ADDS(new StatusReportEntry((byte) 24), "calendar_server_meeting_adds"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.CalendarReportHelper#reportServerChanges(TransferResult)
     */
    CALENDAR_SERVER_MEETING_CHANGES(new StatusReportEntry((byte) 25), "calendar_server_meeting_changes"),
    /**
     * @see com.pelvitec.Z7.service.reporting.actions.helpers.CalendarReportHelper#reportServerDeletes(TransferResult)
     */
    CALENDAR_SERVER_MEETING_DELETES(new StatusReportEntry((byte) 26), "calendar_server_meeting_deletes"),

    /**
     * New constants go above this semicolon, each with a prototype entry that carries its own code
     * and a wire name.
     */
    ;

    /**
     * The registry hands this single instance to a ReportTypeDescriptor, which makes the records
     * it decodes by calling copy() on it. The helpers never report through this object; they build
     * their own entries and take only the code from here.
     */
    private final FieldBasedReportEntry kind;
    /**
     * ReportTypeDescriptor returns this from getName, so it names the block that holds entries of
     * this type.
     */
    private final String wireName;

    /**
     * Both values are set once per constant when the enum loads and are never replaced, so
     * getKind, getWireName and getCode give the same answer on every call.
     */
    ReportType(final FieldBasedReportEntry kind, final String wireName) {
        this.kind = kind;
        this.wireName = wireName;
    }

    /**
     * registerAll passes this prototype to the ReportTypeDescriptor it registers for the constant.
     */
    public FieldBasedReportEntry getKind() {
        return kind;
    }

    /**
     * registerAll passes this name to ReportTypeDescriptor along with the prototype.
     */
    public String getWireName() {
        return wireName;
    }

    /**
     * The code is not kept in a field of its own; it is read from the prototype's type byte on
     * each call. The code a helper writes into a new entry and the key registerAll uses therefore
     * come from the same place: reportRemoteContactSearch builds a StatusReportEntry with
     * CONTACT_REMOTE_SEARCH.getCode(), and that constant's descriptor is registered under the same
     * value.
     */
    public byte getCode() {
        return kind.getType();
    }
}
