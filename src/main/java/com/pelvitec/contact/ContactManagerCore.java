package com.pelvitec.contact;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact2.ContactRecord;
import com.pelvitec.contact2.TagEntry;
import com.pelvitec.contact2.TagList;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes contacts of the engine (search results, synced contacts) to the device's contacts
 * provider and reads them back, as the sync adapter.
 */
public class ContactManagerCore {
    private static final String TAG = "ContactManagerCore";

    final Context context;
    final ContentResolver resolver;

    public ContactManagerCore(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /** The uri marked as coming from the sync adapter (or not), so the provider sets no dirty flag. */
    public static Uri asSyncAdapter(Uri uri, boolean syncAdapter) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(syncAdapter)).build();
    }

    public static Uri asSyncAdapterUri(Uri uri) {
        return asSyncAdapter(uri, true);
    }

    public static Uri syncAdapterUri(Uri uri, boolean syncAdapter) {
        return asSyncAdapter(uri, syncAdapter);
    }

    /** The change key of a contact: a checksum of its encoded fields, so any edit gives a new key. */
    public static long changeKeyOf(SyncItemData record) {
        CRC32 crc = new CRC32();
        try {
            crc.update(Serializer.serialize(record));
        } catch (IOException e) {
            Z7Logger.warning(TAG, "can't encode contact for its change key", e);
        }
        return crc.getValue();
    }

    /**
     * Inserts the contact as a new raw contact of the account (or of no account) and stores its
     * raw contact id in resultUri[0]. groupId -1 puts it in the "My Contacts" group (in no group
     * when the device has none), 0 in no group, any other id in that group.
     */
    public void saveContact(ContactRecord record, long groupId, String[] resultUri, Account account) {
        ContactOperationBatch batch = new ContactOperationBatch(this, account);
        batch.addRawContact();
        addFields(batch, -1, record);
        if (groupId == -1) {
            groupId = findMyContactsGroup(account);
        }
        if (groupId > 0) {
            batch.addGroupMembership(-1, -1, Long.valueOf(groupId));
        }
        try {
            ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, batch);
            resultUri[0] = String.valueOf(ContentUris.parseId(results[0].uri));
        } catch (Exception e) {
            throw new IllegalStateException("saving contact failed", e);
        }
    }

    /** saveContact for the account's contacts store: FAIL (logged) when the provider refuses the insert. */
    public Result addContact(ContactRecord record, long groupId, String[] resultUri, Z7Account account) {
        try {
            saveContact(record, groupId, resultUri, account == null ? null : account.getAccount());
            return Result.OK;
        } catch (IllegalStateException e) {
            Z7Logger.warning(TAG, "adding contact failed", e);
            return Result.FAIL;
        }
    }

    /** Replaces the name, phone, e-mail, company and address rows of the raw contact with those of the record. */
    public Result updateContact(ContactRecord record, int rawContactId, Z7Account account, Object extra) {
        ContactOperationBatch batch = new ContactOperationBatch(this, account == null ? null : account.getAccount());
        batch.add(ContentProviderOperation.newDelete(asSyncAdapterUri(Data.CONTENT_URI)).withSelection(
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " IN (?, ?, ?, ?, ?)",
                new String[] { String.valueOf(rawContactId), StructuredName.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
                        Phone.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE })
                .build());
        addFields(batch, rawContactId, record);
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, batch);
            return Result.OK;
        } catch (Exception e) {
            Z7Logger.warning(TAG, "updating contact " + rawContactId + " failed", e);
            return Result.FAIL;
        }
    }

    /** Deletes every raw contact of the account from the provider. */
    public Result resetContacts(Z7Account account) {
        Account am = account.getAccount();
        if (am != null) {
            resolver.delete(asSyncAdapterUri(RawContacts.CONTENT_URI),
                    RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                    new String[] { am.name, am.type });
        }
        return Result.OK;
    }

    /**
     * The record's fields as data rows of the raw contact (-1: the one this batch inserts): the
     * display name (field 0) with the name parts (field 1: 0 last, 1 first, 2 middle, 3 title,
     * 4 suffix), each phone number (field 4) with the type its tags give, each e-mail address
     * (field 5), the company and department (field 7) with the job title (field 6), and each
     * postal address (field 8) with the type its tags give.
     */
    private static void addFields(ContactOperationBatch batch, long rawContactId, ContactRecord record) {
        // Records of other sources (search results) lay out fields 1, 6 and 7 otherwise.
        String name = (String) first(record, 0);
        Object names = first(record, 1);
        FeedEntry parts = names instanceof FeedEntry ? (FeedEntry) names : new FeedEntry();
        if (name != null || parts.getString(1) != null || parts.getString(0) != null) {
            batch.addName(rawContactId, -1, parts.getString(3), parts.getString(1), parts.getString(0), parts.getString(2),
                    parts.getString(4), name);
        }
        Object company = first(record, 7);
        Object title = first(record, 6);
        FeedEntry org = company instanceof FeedEntry ? (FeedEntry) company : new FeedEntry();
        String jobTitle = title instanceof String ? (String) title : null;
        if (!TextUtils.isEmpty(org.getString(0)) || !TextUtils.isEmpty(jobTitle)) {
            batch.addOrganization(rawContactId, -1, Organization.TYPE_WORK, org.getString(0), jobTitle, org.getString(1), null, null);
        }
        List phones = record.hasField(4) ? record.getList(4) : null;
        for (int i = 0; phones != null && i + 1 < phones.size(); i += 2) {
            if (phones.get(i + 1) != null) {
                batch.addPhone(rawContactId, -1, phoneTypeOf(((FeedEntry) phones.get(i)).getList(0)), (String) phones.get(i + 1));
            }
        }
        List emails = record.hasField(5) ? record.getList(5) : null;
        for (int i = 0; emails != null && i + 1 < emails.size(); i += 2) {
            if (emails.get(i + 1) != null) {
                batch.addEmail(rawContactId, -1, Email.TYPE_WORK, (String) emails.get(i + 1));
            }
        }
        List addresses = record.hasField(8) ? record.getList(8) : null;
        for (int i = 0; addresses != null && i + 1 < addresses.size(); i += 2) {
            List tags = ((FeedEntry) addresses.get(i)).getList(0);
            batch.addPostalAddress(rawContactId, -1, tags != null && tags.contains("HOME") ? StructuredPostal.TYPE_HOME
                    : tags != null && tags.contains("WORK") ? StructuredPostal.TYPE_WORK : StructuredPostal.TYPE_OTHER,
                    (FeedEntry) addresses.get(i + 1));
        }
    }

    /** The first value of the record's field, or null. */
    private static Object first(ContactRecord record, int field) {
        return record.isFieldSet(field) ? record.getFieldValue(field) : null;
    }

    private long findMyContactsGroup(Account account) {
        String selection = Groups.SYSTEM_ID + "=?";
        String[] args = new String[] { "Contacts" };
        if (account != null) {
            selection += " AND " + Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=?";
            args = new String[] { "Contacts", account.name, account.type };
        }
        Cursor c = resolver.query(Groups.CONTENT_URI, new String[] { Groups._ID }, selection, args, null);
        try {
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) c.close();
        }
        return 0;
    }

    /** The raw contact with this id as a contact record (name, phones, e-mail addresses, company and addresses), or null. */
    public SyncItemData findContact(String id, int accountId) {
        return getContact(id, accountId);
    }

    public ContactRecord getContact(String id, int accountId) {
        Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3,
                Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10 },
                Data.RAW_CONTACT_ID + "=?", new String[] { id }, null);
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            ContactRecord record = new ContactRecord();
            do {
                String mime = c.getString(0);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    // given (data2), family (data3), prefix (data4), middle (data5), suffix (data6)
                    record.setField(0, c.getString(1));
                    FeedEntry names = new FeedEntry();
                    names.put(0, c.getString(3));
                    names.put(1, c.getString(2));
                    names.put(2, c.getString(5));
                    names.put(3, c.getString(4));
                    names.put(4, c.getString(6));
                    record.setField(1, names);
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                    // company (data1), title (data4), department (data5)
                    FeedEntry company = new FeedEntry();
                    company.put(0, c.getString(1) == null ? "" : c.getString(1));
                    company.put(1, c.getString(5) == null ? "" : c.getString(5));
                    record.setField(7, company);
                    record.setField(6, c.getString(4) == null ? "" : c.getString(4));
                } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
                    // street (data4), city (data7), region (data8), postcode (data9), country (data10), at
                    // the places addPostalAddress reads them from
                    FeedEntry address = new FeedEntry();
                    address.put(2, c.getString(4));
                    address.put(3, c.getString(7));
                    address.put(4, c.getString(8));
                    address.put(5, c.getString(9));
                    address.put(6, c.getString(10));
                    record.getField(8).append(tagged(addressTypesFor(c.getInt(2))), address);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    record.getField(4).append(tagged(phoneTypesFor(c.getInt(2))), c.getString(1));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    record.getField(5).append(tagged(new ArrayList()), c.getString(1));
                }
            } while (c.moveToNext());
            return record;
        } finally {
            c.close();
        }
    }

    private static TagEntry tagged(List tags) {
        TagEntry entry = new TagEntry();
        entry.setTags(0, new TagList(tags));
        return entry;
    }

    public void deleteContact(String id) {
        resolver.delete(asSyncAdapterUri(ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(id))),
                null, null);
    }

    /** The account's contacts service changed: observers of the contacts reload. */
    public void notifyAccountChanged(Z7Account account) {
        Z7Logger.fine(TAG, "contacts of account changed: " + account);
        resolver.notifyChange(RawContacts.CONTENT_URI, null);
    }

    /**
     * The type tags of a website of the given ContactsContract Website type, in the form the
     * contact lists carry phone types ("WORK", "HOME"...).
     */
    /**
     * The type tags of a phone number of the given ContactsContract Phone type ("HOME", "CELL",
     * "WORK", with "FAX" for the fax types); other types get "OTHER".
     */
    public static List phoneTypesFor(int phoneType) {
        List types = new ArrayList();
        switch (phoneType) {
            case 1: types.add("HOME"); break;
            case 2: types.add("CELL"); break;
            case 3: types.add("WORK"); break;
            case 4: types.add("WORK"); types.add("FAX"); break;
            case 5: types.add("HOME"); types.add("FAX"); break;
            case 6: types.add("PAGER"); break;
            case 9: types.add("CAR"); break;
            case 14: types.add("RADIO"); break;
            default: types.add("OTHER"); break;
        }
        return types;
    }

    /** The ContactsContract Phone type of a number's type tags, the reverse of phoneTypesFor. */
    public static int phoneTypeOf(List<?> tags) {
        if (tags == null) return 7;
        boolean home = tags.contains("HOME"), work = tags.contains("WORK");
        if (tags.contains("FAX")) return work ? 4 : home ? 5 : 13;
        if (tags.contains("PAGER")) return 6;
        if (tags.contains("CAR")) return 9;
        if (tags.contains("RADIO")) return 14;
        if (tags.contains("CELL")) return 2;
        if (work) return 3;
        if (home) return 1;
        return 7;
    }

    /** The type tags of an address of the given ContactsContract StructuredPostal type. */
    public static List addressTypesFor(int addressType) {
        List types = new ArrayList();
        types.add(addressType == 1 ? "HOME" : addressType == 2 ? "WORK" : "OTHER");
        return types;
    }

    public static List websiteTypesFor(int websiteType) {
        String[] names = {"OTHER", "HOMEPAGE", "BLOG", "PROFILE", "HOME", "WORK", "FTP", "OTHER"};
        List types = new ArrayList();
        types.add(websiteType > 0 && websiteType < names.length ? names[websiteType] : "OTHER");
        return types;
    }
}
