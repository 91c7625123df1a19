/*
 * Collects ContentProviderOperations for the Android contacts provider into one list. Each add
 * method turns one contact field into an insert or update on the Data table. It targets an
 * existing raw contact by id, or a contact made earlier in the same batch by addRawContact through
 * a back-reference to that insert's position. Operations go through addOperation, which counts
 * them so recorded indexes match list positions. The event and relation methods also query the
 * resolver to decide which stored rows to keep or delete.
 */
package com.pelvitec.contact;

import com.pelvitec.util.FeedEntry;
import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.List;

class ContactOperationBatch extends ArrayList
{
    /**
     * Counts operations added through addOperation, so it equals the next operation's position as
     * long as only add and addOperation are used to fill the list.
     */
    private int operationCount = 0;
    /**
     * Position of the latest raw-contact insert in this batch, or -1 before addRawContact is
     * called; data inserts for a new contact back-reference it.
     */
    private int rawContactIndex = -1;
    /**
     * Positions of raw-contact inserts made in this batch, with room for five.
     */
    private int[] backReferences = new int[5];
    private int backReferenceCount = 0;
    private ContentProviderResult[] results = null;
    final ContactManagerCore owner;
    /**
     * When null, URIs built by appendAccountParams carry no account name or type.
     */
    private Account account;

    /**
     * Routes List.add through addOperation so operationCount stays in step; an argument that is
     * not a ContentProviderOperation fails the cast.
     */
    public boolean add(Object e)
    {
        return addOperation((ContentProviderOperation) e);
    }

    public ContactOperationBatch(ContactManagerCore owner, Account account)
    {
        this.owner = owner;
        this.account = account;
    }

    /**
     * Adds the account name and type as query parameters when an account is set. It always adds
     * caller_is_syncadapter=true.
     */
    private Uri appendAccountParams(Uri uri)
    {
        Uri.Builder builder;

        if (account != null)
        {
            builder = uri.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
        }
        else
            builder = uri.buildUpon();
        uri = builder.appendQueryParameter("caller_is_syncadapter", "true").build();
        return uri;
    }

    public boolean addOperation(ContentProviderOperation operation)
    {
        super.add(operation);
        operationCount++;
        return true;
    }

    /**
     * Queues an insert of an empty raw contact under this batch's account, for the following Data
     * inserts of a new contact to point back to.
     */
    public void addRawContact()
    {
        Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI;
        rawContactUri = appendAccountParams(rawContactUri);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(rawContactUri);

        ContentValues values = new ContentValues();
        builder.withValues(values);

        // Recorded before addOperation so it equals the new operation's position; for example,
        // with two operations already queued, the raw contact sits at index 2 and later inserts
        // back-reference 2.
        rawContactIndex = operationCount;
        backReferences[backReferenceCount++] = operationCount;

        addOperation(builder.build());
        Z7Logger.finest("ContactManagerCore", "created new contact entry. " + operationCount);
    }

    /**
     * When the second id is above -1, it is treated as a Data row id and an update of that row is
     * returned. Otherwise a Data insert tied to the first id's raw contact is returned. The caller
     * adds the values and builds the operation.
     */
    public ContactOperationBuilder buildDataOperation(
        long rawContactId, long dataId, String mime, int type, String contentType)
    {
        if (dataId > -1)
        {
            // The update targets the row by its id alone, so no raw contact or MIME type is set on
            // it.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                ContactManagerCore.asSyncAdapterUri(ContentUris.withAppendedId(
                    Data.CONTENT_URI, dataId)));
            return new ContactOperationBuilder(
                owner, builder);
        }
        else
        {
            return buildInsertOperation(rawContactId, mime);
        }
    }

    private ContactOperationBuilder buildTypedOperation(long rawContactId,
                                                        long dataId, String mime, int type)
    {
        return buildDataOperation(rawContactId, dataId, mime, type, null);
    }

    private ContactOperationBuilder buildDefaultOperation(long rawContactId,
                                                          long dataId, String mime)
    {
        return buildDataOperation(rawContactId, dataId, mime, -1, null);
    }

    /**
     * Precondition: for a new contact, with rawContactId -1 or less, addRawContact must already
     * have run in this batch; otherwise the back-reference points at index -1.
     */
    private ContactOperationBuilder buildInsertOperation(long rawContactId, String mime)
    {
        // This local copy shadows the field and is replaced by the given raw contact id when that
        // id is a real row.
        int rawContactIndex = this.rawContactIndex;

        if (rawContactId > -1)
            rawContactIndex = (int) rawContactId;

        ContentProviderOperation.Builder builder =
            ContentProviderOperation.newInsert(
                ContactManagerCore.asSyncAdapterUri(Data.CONTENT_URI));

        ContactOperationBuilder operationBuilder = new ContactOperationBuilder(
            owner, builder);
        // a contact created in this batch is referenced by its operation index
        if (rawContactId <= -1)
        {
            operationBuilder.withBackReference(Data.RAW_CONTACT_ID, rawContactIndex);
        }
        else
        {
            operationBuilder.withValue(Data.RAW_CONTACT_ID, rawContactIndex);
        }

        operationBuilder.withValue(Data.MIMETYPE, mime);

        return operationBuilder;
    }

    /**
     * Sets GROUP_ROW_ID on the insert or update chosen by buildDataOperation; a null groupId is
     * written as null.
     */
    public void addGroupMembership(long contactId, long rawContactId, Long groupId)
    {
        ContactOperationBuilder builder =
            buildDataOperation(contactId, rawContactId, GroupMembership.CONTENT_ITEM_TYPE, -1, null);
        builder.withValue(GroupMembership.GROUP_ROW_ID, groupId);
        addOperation(builder.build());
    }

    /**
     * If a stored event of this type already has the same start date, nothing is queued. Otherwise
     * stored events of that type are deleted, and a new one is inserted when eventDate is
     * non-null. A null eventDate therefore only deletes. For example, a stored event whose date
     * differs yields one delete and one insert, while the same date yields no operations. A new
     * contact skips the query and the delete.
     */
    public void addContactEvent(long contactId, long rawContactId, int type, String eventDate)
    {
        boolean eventExists = false;

        if (contactId > -1 && eventDate != null)
        {
            // The event date goes in as a selection argument, while the id and type are numbers
            // appended to the SQL text.
            String query = new StringBuilder(Data.RAW_CONTACT_ID).append(
                '=').append(
                    contactId).append(
                        " AND ").append(
                            Data.MIMETYPE).append(
                                "='").append(Event.CONTENT_ITEM_TYPE).append(
                                    "' AND ").append(
                                        Event.TYPE).append(
                                            '=').append(
                                                type).append(
                                                    " AND ").append(Event.START_DATE).append('=').append("?").toString();

            Cursor cursor = null;

            try
            {
                cursor = owner.resolver.query(Data.CONTENT_URI, new String[]{Data._ID}, query, new String[]{eventDate}, null);
                // A null cursor counts as no match.
                eventExists = cursor != null && cursor.getCount() != 0;
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }

        boolean newEvent = !eventExists || eventDate == null;
        if (newEvent)
        {
            if (contactId > -1)
            {
                // Deletes every stored event of this type for the contact, so the old date goes
                // away in the same batch that inserts the new one.
                addOperation(ContentProviderOperation
                    .newDelete(ContactManagerCore.asSyncAdapter(Data.CONTENT_URI, true))
                    .withSelection(new StringBuilder()
                    .append(Data.RAW_CONTACT_ID).append('=').append(contactId)
                    .append(" AND ").append(Data.MIMETYPE).append("='")
                    .append(Event.CONTENT_ITEM_TYPE).append("' AND ")
                    .append(Event.TYPE).append('=').append(type)
                    .toString(), null).build());
            }
            if (eventDate != null)
            {
                ContactOperationBuilder builder =
                    buildTypedOperation(contactId, rawContactId, Event.CONTENT_ITEM_TYPE, type);
                builder.withValue(Event.START_DATE, eventDate);
                builder.withValue(Event.TYPE, type);
                addOperation(builder.build());
            }
        }
    }

    /**
     * All five name parts are written even when null, which clears them on an update. DISPLAY_NAME
     * is set only when it has non-whitespace text.
     */
    public void addName(long contactId, long rawContactId,
                        String prefix, String firstName, String lastName,
                        String middleName, String suffix, String displayName)
    {
        ContactOperationBuilder builder =
            buildDefaultOperation(contactId, rawContactId, StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(StructuredName.GIVEN_NAME, firstName);
        builder.withValue(StructuredName.FAMILY_NAME, lastName);
        builder.withValue(StructuredName.MIDDLE_NAME, middleName);
        builder.withValue(StructuredName.SUFFIX, suffix);
        builder.withValue(StructuredName.PREFIX, prefix);
        if (displayName != null && displayName.trim().length() > 0)
        {
            builder.withValue(StructuredName.DISPLAY_NAME, displayName);
        }
        addOperation(builder.build());
    }

    /**
     * Writes the image bytes into the PHOTO column of a Photo data row.
     */
    public void addPhoto(long contactId, long rawContactId, byte[] photoData)
    {
        ContactOperationBuilder builder =
            buildDefaultOperation(contactId, rawContactId, Photo.CONTENT_ITEM_TYPE);
        builder.withValue(Photo.PHOTO, photoData);
        addOperation(builder.build());
    }

    public void addPhone(long contactId, long rawContactId, int phoneType, String phoneNumber)
    {
        ContactOperationBuilder builder =
            buildTypedOperation(contactId, rawContactId, Phone.CONTENT_ITEM_TYPE, phoneType);
        builder.withValue(Phone.TYPE, phoneType);
        builder.withValue(Phone.NUMBER, phoneNumber);
        addOperation(builder.build());
    }

    public void addEmail(long contactId, long rawContactId, int emailType, String emailAddress)
    {
        ContactOperationBuilder builder =
            buildTypedOperation(contactId, rawContactId, Email.CONTENT_ITEM_TYPE,
                emailType);
        builder.withValue(Email.TYPE, emailType);
        builder.withValue(Email.ADDRESS, emailAddress);
        addOperation(builder.build());
    }

    /**
     * Follows the same pattern as addEmail under the Website MIME type; the value passed as
     * emailType becomes the website type.
     */
    public void addWebsite(long contactId, long rawContactId, int emailType, String url)
    {
        ContactOperationBuilder builder =
            buildTypedOperation(contactId, rawContactId, Website.CONTENT_ITEM_TYPE,
                emailType);
        builder.withValue(Website.TYPE, emailType);
        builder.withValue(Website.URL, url);
        addOperation(builder.build());
    }

    /**
     * A negative protocol leaves PROTOCOL unset, while type and address are always written.
     */
    public void addIm(long contactId, long rawContactId, int type,
                      int protocol, String address)
    {
        ContactOperationBuilder builder =
            buildDefaultOperation(contactId, rawContactId, Im.CONTENT_ITEM_TYPE);
        if (protocol >= 0)
            builder.withValue(Im.PROTOCOL, protocol);
        builder.withValue(Im.TYPE, type);
        builder.withValue(Im.DATA, address);
        addOperation(builder.build());
    }

    /**
     * Syncs relation names of one type. For an existing contact, a stored row whose name appears
     * in relations is kept and that name is removed from the list. Stored rows not in the list are
     * deleted by _id. Every remaining non-blank name is then inserted. For example, stored [A, B]
     * and incoming [B, C] give a delete of A and an insert of C. The caller's list is modified.
     */
    public void addRelations(long contactId, long rawContactId, int relationType, List relations)
    {
        if (contactId > -1)
        {
            Cursor cursor = null;

            try
            {
                StringBuilder query = new StringBuilder()
                    .append(Data.RAW_CONTACT_ID).append('=').append(contactId)
                    .append(" AND ").append(Data.MIMETYPE).append("='").append(Relation.CONTENT_ITEM_TYPE)
                    .append("' AND ").append(Relation.TYPE).append('=').append(relationType);

                cursor = owner.resolver.query(Data.CONTENT_URI, new String[]{Data._ID, Relation.NAME}, query.toString(), null, null);

                if (cursor != null && cursor.moveToFirst())
                {
                    do
                    {
                        String localRel = cursor.getString(1);
                        boolean relationExists = false;

                        // Only the first matching entry is removed, so a name listed twice matches
                        // one stored row and the second copy is inserted.
                        for (int i = 0; i < relations.size(); i++)
                        {
                            String rel = (String) relations.get(i);
                            if (rel.equals(localRel))
                            {
                                relations.remove(i);
                                relationExists = true;
                                break;
                            }
                        }

                        if (!relationExists)
                            addOperation(ContentProviderOperation.newDelete(ContactManagerCore.asSyncAdapter(Data.CONTENT_URI, true))
                                .withSelection(new StringBuilder().append("_id=").append(cursor.getLong(0)).toString(), null).build());
                    }
                    while (cursor.moveToNext());
                }
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }

        // For a new contact, with the first id -1 or less, the query is skipped and every
        // non-blank name is inserted.
        for (java.util.Iterator it = relations.iterator(); it.hasNext();)
        {
            String rel = (String) it.next();
            if (rel.trim().length() > 0)
            {
                ContactOperationBuilder builder =
                    buildTypedOperation(contactId, rawContactId, Relation.CONTENT_ITEM_TYPE, relationType);
                builder.withValue(Relation.TYPE, relationType);
                builder.withValue(Relation.NAME, rel);
                addOperation(builder.build());
            }
        }
    }

    /**
     * A blank nickname is only logged; otherwise it is written with TYPE_DEFAULT. The trim call
     * needs a non-null nickname.
     */
    public void addNickname(long contactId, long rawContactId, String nickname)
    {
        if (TextUtils.isEmpty(nickname.trim()))
        {
            Z7Logger.finest("ContactManagerCore", "nickname empty. skip.");
        }
        else
        {
            ContactOperationBuilder builder =
                buildTypedOperation(contactId, rawContactId, Nickname.CONTENT_ITEM_TYPE,
                    Nickname.TYPE_DEFAULT);
            builder.withValue(Nickname.TYPE, Nickname.TYPE_DEFAULT);
            builder.withValue(Nickname.NAME, nickname);
            addOperation(builder.build());
        }
    }

    /**
     * Reads fields 0 and 2 to 6 of the FeedEntry into the parts assigned below. The write is
     * queued only when city, country, zip, state or street has non-whitespace text. A post office
     * box alone, or an entry with no fields, queues nothing.
     */
    public void addPostalAddress(long contactId, long rawContactId, int addressType,
                                 FeedEntry address)
    {
        ContactOperationBuilder builder =
            buildTypedOperation(
                contactId, rawContactId, StructuredPostal.CONTENT_ITEM_TYPE,
                addressType);
        String street = null;
        String pobox = null;
        String city = null;
        String state = null;
        String zip = null;
        String country = null;
        boolean hasValues = false;
        if (address.getFieldCount() > 0)
        {
            city = (String) address.getField(3);
            country = (String) address.getField(6);
            zip = (String) address.getField(5);
            state = (String) address.getField(4);
            street = (String) address.getField(2);
            pobox = (String) address.getField(0);
            if ((city != null && city.trim().length() > 0)
                || (country != null && country.trim().length() > 0)
                || (zip != null && zip.trim().length() > 0)
                || (state != null && state.trim().length() > 0)
                || (street != null && street.trim().length() > 0))
            {
                hasValues = true;
            }
        }

        if (hasValues)
        {
            builder.withValue(StructuredPostal.TYPE, addressType);
            builder.withValue(StructuredPostal.CITY, city);
            builder.withValue(StructuredPostal.STREET, street);
            builder.withValue(StructuredPostal.COUNTRY, country);
            builder.withValue(StructuredPostal.POSTCODE, zip);
            builder.withValue(StructuredPostal.REGION, state);
            builder.withValue(StructuredPostal.POBOX, pobox);
            addOperation(builder.build());
        }
    }

    /**
     * TYPE is always written, and each text column only when it is non-empty, so on an update
     * empty inputs leave the stored value as it is.
     */
    public void addOrganization(long contactId, long rawContactId, int orgType, String orgName,
                                String title, String department, String phoneticName, String officeLocation)
    {
        ContactOperationBuilder builder =
            buildTypedOperation(contactId, rawContactId,
                Organization.CONTENT_ITEM_TYPE, orgType);
        builder.withValue(Organization.TYPE, orgType);
        if (!TextUtils.isEmpty(orgName))
        {
            builder.withValue(Organization.COMPANY, orgName);
        }
        if (!TextUtils.isEmpty(title))
        {
            builder.withValue(Organization.TITLE, title);
        }
        if (!TextUtils.isEmpty(department))
        {
            builder.withValue(Organization.DEPARTMENT, department);
        }
        if (!TextUtils.isEmpty(phoneticName))
        {
            builder.withValue(Organization.PHONETIC_NAME, phoneticName);
        }
        if (!TextUtils.isEmpty(officeLocation))
        {
            builder.withValue(Organization.OFFICE_LOCATION, officeLocation);
        }
        addOperation(builder.build());
    }

    /**
     * Converts CRLF line endings to LF and queues the note only if it has a non-whitespace
     * character. A null, empty or all-whitespace note queues nothing; for example "\r\n  " becomes
     * "\n  " and is skipped.
     */
    public void addNote(long contactId, long rawContactId, String note)
    {
        ContactOperationBuilder builder =
            buildTypedOperation(contactId, rawContactId, Note.CONTENT_ITEM_TYPE, -1);
        if (note != null)
        {
            String normalized = note.replaceAll("\r\n", "\n");
            int last = normalized.length();
            int i;

            // The loop stops at the first non-whitespace character; ending at last means there is
            // none.
            for (i = 0; i < last; i++)
                if (!Character.isWhitespace(normalized.charAt(i)))
                    break;
            if (i != last)
            {
                builder.withValue(Note.NOTE, normalized);
                addOperation(builder.build());
            }
        }
    }
}
