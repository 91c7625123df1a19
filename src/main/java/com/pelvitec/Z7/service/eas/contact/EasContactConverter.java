/*
 * Converts a contact in both directions between a PropertyBag of numbered slots and a
 * ContactRecord of numbered fields and tagged value lists. convertToEas reads the slots and fills
 * fields directly, or through private helpers that append tag/value pairs to the phone (4), email
 * (5), address (8), URL (9) and category (22) lists. convertFromEas builds a ContactRecord from
 * SyncItemData, walks those same fields and lists, and writes slots back. Lists are read in steps
 * of two, because each entry takes a tag position followed by its value. The class has no fields,
 * so calls share no state and each call returns a freshly built object.
 */
package com.pelvitec.Z7.service.eas.contact;

import android.util.Log;

import com.pelvitec.contact.ContactManagerCore;
import com.pelvitec.contact2.ContactRecord;
import com.pelvitec.contact2.PairedValues;
import com.pelvitec.contact2.TagEntry;
import com.pelvitec.contact2.TagList;
import com.pelvitec.eas.model.PropertyBag;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.sync.SyncItemData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EasContactConverter
{
    /**
     * Builds the record in a fixed order, and the order matters in one place: the handle step
     * creates the sub-record in field 10, and the later addNameField call for type 1 reuses that
     * sub-record rather than replacing it, so both values end up together. Most slots are copied
     * as given, null included. Notes, description, company, department, job title and the three
     * name fields get "" in place of null.
     */
    public static ContactRecord convertToEas(PropertyBag src) 
    {
        ContactRecord contact = new ContactRecord();

        // Display name
        Object id = src.getSlot04();
        contact.setField(0, id);
        
        // Name parts, in the slots the contacts parser (ContactsSyncProvider) fills: 3 Title,
        // 1 FirstName, 2 MiddleName, 0 LastName, 4 Suffix
        FeedEntry picture = new FeedEntry();
        picture.put(3, src.getSlot50());
        picture.put(1, src.getSlot01());
        picture.put(2, src.getSlot03());
        picture.put(0, src.getSlot02());
        picture.put(4, src.getSlot05());
        contact.setField(1, picture);
        
        // Handle
        String handle = src.getSlot23();
        // With no handle, field 10 is not touched here, and addNameField creates it later.
        if (handle != null) {
            ContactRecord name = (ContactRecord)contact.getFieldValue(10);
            if (name == null) {
                name = new ContactRecord();
                contact.setField(10, name);
            }
            name.setField(4, (Object) handle);
        }

        // Company main phone (the parser's slot 15)
        contact.setField(21, (Object) src.getSlot15());

        // Telephones, in the slots the contacts parser (ContactsSyncProvider) fills: 16 mobile,
        // 19 car, 20 pager, 22 home fax.
        addTypedField(contact, 3, src.getSlot11());
        // addTypedField appends even a null number, so each of these ten calls adds one pair to
        // list 4. This keeps the two type 3 entries (Slot11, then Slot12) and the two type 1
        // entries (Slot18, then Slot17) in a fixed order, which convertFromEas relies on when it
        // counts positions.
        addTypedField(contact, 3, src.getSlot12());
        addTypedField(contact, 4, src.getSlot14());
        addTypedField(contact, 5, src.getSlot22());
        addTypedField(contact, 1, src.getSlot18());
        addTypedField(contact, 1, src.getSlot17());
        addTypedField(contact, 2, src.getSlot16());
        addTypedField(contact, 9, src.getSlot19());
        addTypedField(contact, 14, src.getSlot21());
        addTypedField(contact, 6, src.getSlot20());
        
        // Emails
        addSimpleField(contact, src.getSlot08());
        // Null emails add nothing, so later addresses move up on the way back. For example, Slot08
        // null and Slot09 "a@x" give one list entry, which convertFromEas writes into Slot08.
        addSimpleField(contact, src.getSlot09());
        addSimpleField(contact, src.getSlot10());
        
        // Addresses
        addAddress(contact,
                   2,
                   src.getSlot31(),
                   src.getSlot27(),
                   src.getSlot30(),
                   src.getSlot28(),
                   src.getSlot29());
        // After the type, addAddress takes its arguments as city, street, postal, region, country.
        // The type 2 call above therefore passes Slot31 as city and Slot27 as street, and this
        // type 1 call passes Slot36 and Slot32.
        addAddress(contact,
                   1,
                   src.getSlot36(),
                   src.getSlot32(),
                   src.getSlot35(),
                   src.getSlot33(),
                   src.getSlot34());
        addAddress(contact,
                   3,
                   src.getSlot41(),
                   src.getSlot37(),
                   src.getSlot40(),
                   src.getSlot38(),
                   src.getSlot39());
        
        // Notes - never null
        contact.setField(3, src.getSlot45() != null ? (Object) src.getSlot45() : "");
        
        // URLs
        PairedValues websites = contact.getField(9);
        String url = src.getSlot57();
        // At most one URL is added, tagged with the types ContactManagerCore.websiteTypesFor(5)
        // returns.
        if (url != null) {
            List<Object> onlyWorkString = ContactManagerCore.websiteTypesFor(5);
            TagList tl = new TagList(onlyWorkString);
            TagEntry te = new TagEntry();
            te.setTags(0, tl);
            
            websites.append(te, url);
        }
        
        // Description; blank text becomes empty
        String notes = src.getSlot59();
        if (notes == null) {
            notes = "";
        } else {
	        // CRLF is reduced to LF first, so the stored description uses single LF line breaks
	        // whether or not it is blank.
	        notes = notes.replaceAll("\r\n", "\n");
	
	        int end = notes.length();
	        int i = 0;
	
	        // Scans only leading whitespace to test whether the text is blank. Text that is not
	        // blank is kept as is, including its leading spaces: " hi" stays " hi".
	        while (i < end && Character.isWhitespace(notes.charAt(i))) {
	            i++;
	        }
	
	        // i equals end only when every character was whitespace or the text was empty. For
	        // example, "  \r\n\t" becomes "  \n\t", the scan stops at i=4=end, and the result is
	        // "".
	        if (i == end) {
	            notes = "";
	        }
        }
        
        contact.setField(13, (Object) notes);

        // Company (0) and department (1) in field 7, job title in field 6 (the parser's
        // CompanyName, Department and JobTitle slots)
        String first = src.getSlot06();
        String last = src.getSlot07();
        
        String full = src.getSlot49();
        
        FeedEntry nfe = new FeedEntry();
        // Missing company and department become "" rather than null, and the same holds for the
        // job title below.
        nfe.put(0, (first == null ? "" : first));
        nfe.put(1, (full==null ? "" : full));
        
        // Field 7 is a FeedEntry with key 0 from Slot06 and key 1 from Slot49, while Slot07 goes
        // alone into field 6.
        contact.setField(7, nfe);
        contact.setField(6, last == null ? "" : (Object) last);

        // Categories
        addCategories(contact, src.getSlot24());
        // Null categories add nothing, so later ones move up on return. Slot24 null and Slot25
        // "Friends" come back as Slot24 "Friends".
        addCategories(contact, src.getSlot25());
        addCategories(contact, src.getSlot26());

        // Type 1 fills field 15 and type 3 fills field 14. convertFromEas writes field 15 back to
        // Slot55 and field 14 back to Slot56.
        addDateField(contact, 1, src.getSlot55());
        addDateField(contact, 3, src.getSlot56());
        
        // Type 1 writes key 0 of the field 10 sub-record, type 7 writes field 20 and type 14
        // writes field 11. Each call sets its field, even when the slot is null.
        addNameField(contact, 1, src.getSlot46());
        addNameField(contact, 7, src.getSlot47());
        addNameField(contact, 14, src.getSlot48());
        // The list from getListOne goes into field 12 as the same object that getListOne returned.
        addListField(contact, 3, src.getListOne());

        return contact;
    }
    
    /**
     * Appends one pair to list 4 on every call, with the tags from phoneTypesFor(type) and the
     * number as value, even when val is null. Those null entries are the placeholders that the
     * counters in convertFromEas depend on.
     */
    private static void addTypedField(ContactRecord contact, int type, String val) 
    {
        List<Object> onlyWorkString = ContactManagerCore.phoneTypesFor(type);
        TagList tl = new TagList(onlyWorkString);
        TagEntry te = new TagEntry();
        te.setTags(0, tl);
        
        PairedValues phones = contact.getField(4);
        phones.append(te, val);
    }
    
    /**
     * Appends to list 5 only for a non-null value, using an empty tag list, so email order follows
     * call order with the gaps left out.
     */
    private static void addSimpleField(ContactRecord contact, String val) 
    {
        PairedValues emails = contact.getField(5);
        if (val != null) 
        {
            List<Object> nothing = new ArrayList<Object>();
            TagList tl = new TagList(nothing);
            TagEntry te = new TagEntry();
            te.setTags(0, tl);
            
            emails.append(te, val);
        }
    }
    
    /**
     * Stores street at key 3, city at 2, region at 6, country at 5 and postal code at 4 of a new
     * FeedEntry, then appends it to list 8 with the tags from addressTypesFor(type).
     */
    private static void addAddress(ContactRecord contact, int type,
            String city, String street, String postal, String region,
            String country) 
    {
        PairedValues addresses = contact.getField(8);

        // Region is not part of this test, so an address that has only a region adds no entry. Any
        // one of the other four parts is enough, and the null parts are still put into the entry.
        if (city != null || street != null || postal != null || country != null) 
        {
            List<Object> tags = ContactManagerCore.addressTypesFor(type);
            FeedEntry newAddr = new FeedEntry();
            newAddr.put(3, street);
            newAddr.put(2, city);
            newAddr.put(6, region);
            newAddr.put(5, country);
            newAddr.put(4, postal);

            TagList tl = new TagList(tags);
            TagEntry te = new TagEntry();
            te.setTags(0, tl);
            
            addresses.append(te, newAddr);
        }
    }
    
    /**
     * Appends a non-null category to list 22 with an empty tag list. A null category adds nothing.
     */
    private static void addCategories(ContactRecord contact, String cat) 
    {
        PairedValues categories = contact.getField(22);

        if (cat != null) 
        {
            List<Object> nothing = new ArrayList<Object>();
            TagList tl = new TagList(nothing);
            TagEntry te = new TagEntry();
            te.setTags(0, tl);
            
            categories.append(te, cat);
        }
    }

    /**
     * Parses an ISO-style UTC timestamp such as "1990-05-17T00:00:00.000Z" into a Date. A null or
     * unparseable string leaves date null, and the failure is only logged.
     */
    private static void addDateField(ContactRecord contact, int type, String strDate) 
    {
        Date date = null;
        if (strDate != null) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe, so
            // no instance is shared between calls.
            SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdfIn.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                date = sdfIn.parse(strDate);
            }
            catch (ParseException pe) {
                // A parse failure leaves the date unset
                Log.i("EasContactConverter", "Failed to parse date for event field type "+
                        type+", field presumably not in yyyy-MM-dd'T'HH:mm:ss.SSS'Z' format");
            }
        }

        // The target field is written even when date is null, so a missing or bad value still sets
        // the field, to null. Types other than 1 and 3 write nothing.
        if (type == 1) {
            contact.setField(15, date);
        }
        else if (type == 3) {
            contact.setField(14, date);
        }
    }
    
    /**
     * Turns null into "" first, so every branch stores a string.
     */
    private static void addNameField(ContactRecord contact, int type, String str) 
    {
        if (str == null) {
            str = "";
        }
        
        // Types 14 and 7 always put a new one-key sub-record into field 11 or field 20. Any
        // earlier record in that field is replaced.
        if (type == 14) {
            ContactRecord cr = new ContactRecord();
            cr.setField(0, (Object) str);
            contact.setField(11, cr);
        }
        else if (type == 7) {
            ContactRecord cr = new ContactRecord();
            cr.setField(0, (Object) str);
            contact.setField(20, cr);
        }
        else if (type == 1) {
            // Type 1 reuses the field 10 sub-record when one exists, so the handle stored at key 4
            // by convertToEas survives next to key 0.
            ContactRecord cr = (ContactRecord)contact.getFieldValue(10);
            if (cr == null) {
                cr = new ContactRecord();
                contact.setField(10, cr);
            }
            cr.setField(0, (Object) str);
        }
    }
    
    /**
     * Only type 3 is handled, and it writes field 12. Other types do nothing.
     */
    private static void addListField(ContactRecord contact, int type, List<Object> list) 
    {
        if (type == 3) {
            contact.setField(12, list);
        }
    }

    /**
     * Reads fields and lists from the record and sets a slot only when a value is found. The one
     * exception is Slot04, which gets "Unnamed" when there is neither a display name nor a first,
     * middle or last name.
     */
    public static PropertyBag convertFromEas(SyncItemData src) 
    {
        ContactRecord contact = new ContactRecord(src);
        PropertyBag dest = new PropertyBag();

        // Set when a first, middle or last name is present; suppresses the "Unnamed" default
        boolean nameSet = false;
        
        if (contact != null) 
        {
            // Name parts
            List<Object> pictureList;
            FeedEntry picEntry;
            // PairedValues lists are flat: even index holds the TagEntry, odd index its value.
            // Only the first name value at index 1 is read, so the list needs at least two
            // elements.
            if (contact.hasList(1) && (pictureList = contact.getList(1)) != null && pictureList.size() > 1 && (picEntry=(FeedEntry)pictureList.get(1)) != null) {
                String urlPic = picEntry.getString(3);
                if (urlPic != null && urlPic.length() > 0) {
                    dest.setSlot50(urlPic);
                }
                String gifPic = picEntry.getString(1);
                if (gifPic != null && gifPic.length() > 0) {
                    dest.setSlot01(gifPic);
                    // Only the first, middle and last names count; a title or suffix alone still
                    // lets the "Unnamed" default apply.
                    nameSet = true;
                }
                String jpgPic = picEntry.getString(2);
                if (jpgPic != null && jpgPic.length() > 0) {
                    dest.setSlot03(jpgPic);
                    nameSet = true;
                }
                String bmpPic = picEntry.getString(0);
                if (bmpPic != null && bmpPic.length() > 0) {
                    dest.setSlot02(bmpPic);
                    nameSet = true;
                }
                String thumb = picEntry.getString(4);
                if (thumb != null && thumb.length() > 0) {
                    dest.setSlot05(thumb);
                }
            }
            
            // Display Name
            String displayName = (String) contact.getFieldValue(0);
            if (displayName != null) {
                dest.setSlot04(displayName);
            } else if (nameSet == false) {
                // For example, a record with only the title "Dr" and no display name gets Slot50
                // "Dr" and Slot04 "Unnamed".
                dest.setSlot04("Unnamed");
            }
            
            // Company main phone
            if (contact.isFieldSet(21)) {
                // Field 21 carries the company main phone back to Slot15.
                String jobTitle = (String) contact.getFieldValue(21);
                if (jobTitle != null) {
                    dest.setSlot15(jobTitle);
                }
            }

            // Handle
            if (contact.isFieldSet(10)) {
                // The field 10 value is read as a FeedEntry and wrapped in a ContactRecord. Key 4
                // gives Slot23, and the same sub-record is read again further down for key 0,
                // which goes to Slot46.
                FeedEntry fe = (FeedEntry) contact.getFieldValue(10);
                if (fe != null) {
                    ContactRecord nnc = new ContactRecord(fe);
                    if (nnc.isFieldSet(4)) {
                        String nickname = (String) nnc.getFieldValue(4);
                        if (nickname != null) {
                            dest.setSlot23(nickname);
                        }
                    }
                }
            }

            // Phones
            if (contact.hasList(4)) {
                List<Object> phones = contact.getList(4);
                if (phones != null) {
                    // These count positions rather than stored numbers, so that a null placeholder
                    // moves the next number of the same type on to the second slot.
                    int mprCount = 0;
                    int miscCount = 0;
                    for (int j = 0; j < phones.size(); j += 2) {
                        FeedEntry te = (FeedEntry) phones.get(j);
                        List<?> phoneTagList = te.getList(0);
                        // A null value means the field does not exist, so ignore it.
                        String number = (String) phones.get(j+1);
                        int type = ContactManagerCore.phoneTypeOf(phoneTagList);
                        if (number == null) {
                            // An empty type 3 or type 1 entry still holds its position.
                            if (type == 3) {
                                // For example, a null type 3 entry followed by "555" raises
                                // miscCount to 1, so "555" lands in Slot12, not Slot11.
                                miscCount++;
                            } else if (type == 1) {
                                mprCount++;
                            }
                        } else {
	                        switch (type) {
	                        case 3:
	                            // Only the first two type 3 numbers are kept. A third one raises
	                            // the count but is stored nowhere, and the same holds for type 1.
	                            if (miscCount == 0) {
	                                dest.setSlot11(number);
	                            }
	                            else
	                            if (miscCount == 1) {
	                                dest.setSlot12(number);
	                            }
	                            miscCount++;
	                            break;
	                        case 1:
	                            if (mprCount == 0) {
	                                dest.setSlot18(number);
	                            }
	                            else
	                            if (mprCount == 1) {
	                                dest.setSlot17(number);
	                            }
	                            mprCount++;
	                            break;
	                        // Each of these types has a single slot, so a later number of the same
	                        // type overwrites an earlier one. A type that has no case here is
	                        // dropped.
	                        case 2:
	                            dest.setSlot16(number);
	                            break;
	                        case 4:
	                            dest.setSlot14(number);
	                            break;
	                        case 5:
	                            dest.setSlot22(number);
	                            break;
	                        case 6:
	                            dest.setSlot20(number);
	                            break;
	                        case 9:
	                            dest.setSlot19(number);
	                            break;
                            case 14:
                                dest.setSlot21(number);
                                break;
	                        }
                        }
                    }
                }
            }

            // Emails
            if (contact.hasList(5)) {
                List<Object> emails = contact.getList(5);
                if (emails != null) {
                    // Counts non-null addresses only, so the first three present addresses fill
                    // Slot08, Slot09 and Slot10 in list order.
                    int lsfCount = 0;
                    emailLoop:
                    for (int j = 0; j < emails.size(); j += 2) {
                        FeedEntry te = (FeedEntry) emails.get(j);
                        List<?> emailTagList = te.getList(0);
                        // A null value means the field does not exist, so ignore it.
                        String emailAddress = (String) emails.get(j+1);
                        if (emailAddress != null) {
                        	lsfCount++;
	                        switch (lsfCount) {
	                        case 1:
	                            dest.setSlot08(emailAddress);
	                            break;
	                        case 2:
	                            dest.setSlot09(emailAddress);
	                            break;
	                        case 3:
	                            dest.setSlot10(emailAddress);
	                            break;
	                        default:
	                            // The fourth present address ends the loop, and anything after it
	                            // is ignored.
	                            break emailLoop;
	                        }
                        }
                    }
                }
            }
            
            // Address
            if (contact.hasList(8) && contact.getList(8) != null) {
                List<Object> addrEntries = contact.getList(8);
                // Each address entry is filed under home, work or other by its tags. A later entry
                // under the same heading overwrites only the parts it actually has.
                for (int j = 0; j < addrEntries.size(); j += 2) {
                    FeedEntry te = (FeedEntry) addrEntries.get(j);
                    List<?> emailTagList = te.getList(0);

                    FeedEntry ae = (FeedEntry) addrEntries.get(j + 1);
                    // An empty address entry is skipped entirely.
                    if (ae.size() > 0)
                    {
                        // Reads street from key 3, city from 6, state from 5, postal code from 4
                        // and country from 2.
                        String street = (String) ae.get(3);
                        String city = (String) ae.get(6);
                        String state = (String) ae.get(5);
                        String postalCode = (String) ae.get(4);
                        String country = (String) ae.get(2);
                        
                        // HOME is tested before WORK, so an entry tagged with both goes to the
                        // home slots. An entry with a null tag list or neither tag goes to the
                        // third set of slots.
                        if (emailTagList != null && emailTagList.contains("HOME"))
                        {
                            if (street != null)
                                dest.setSlot32(street);
                            if (city != null)
                                dest.setSlot33(city);
                            if (state != null)
                                dest.setSlot34(state);
                            if (postalCode != null)
                                dest.setSlot35(postalCode);
                            if (country != null)
                                dest.setSlot36(country);
                        }
                        else if (emailTagList != null && emailTagList.contains("WORK"))
                        {
                            if (street != null)
                                dest.setSlot27(street);
                            if (city != null)
                                dest.setSlot28(city);
                            if (state != null)
                                dest.setSlot29(state);
                            if (postalCode != null)
                                dest.setSlot30(postalCode);
                            if (country != null)
                                dest.setSlot31(country);
                        }
                        else
                        {
                            if (street != null)
                                dest.setSlot37(street);
                            if (city != null)
                                dest.setSlot38(city);
                            if (state != null)
                                dest.setSlot39(state);
                            if (postalCode != null)
                                dest.setSlot40(postalCode);
                            if (country != null)
                                dest.setSlot41(country);
                        }
                    }
                }
            }
            
            // Notes
            String notes = (String) contact.getFieldValue(3);
            // An empty string is still written; only null leaves Slot45 unset.
            if (notes != null) {
                dest.setSlot45(notes);
            }
            
            // URL: prefer a WORK entry, else the first one
            if (contact.hasList(9) && contact.getList(9) != null) {
                List<Object> urls = contact.getList(9);
                for (int j = 0; j < urls.size(); j += 2) {
                    FeedEntry te = (FeedEntry) urls.get(j);
                    List<?> urlTagList = te.getList(0);
                    String url = (String) urls.get(j+1);
                    if (url != null && urlTagList.contains("WORK")) {
                        dest.setSlot57(url);
                        break;
                    }
                }
                // When no WORK URL is found, the fallback takes the value at index 1, which
                // belongs to the first entry whatever its tags. If that value is null, Slot57 is
                // set to null.
                if (dest.getSlot57() == null && urls.size() >= 2) 
                {
                    String url = (String) urls.get(1);
                    dest.setSlot57(url);
                }
            }

            // Description
            if (contact.isFieldSet(13)) {
                // Field 13 goes back to Slot59 as stored, with no whitespace handling on this
                // side.
                String description = (String) contact.getFieldValue(13);
                if (description != null) {
                    dest.setSlot59(description);
                }
            }
            
            // Job title
            if (contact.isFieldSet(6)) {
                // Field 6 goes to Slot07, mirroring how convertToEas stores Slot07 in field 6.
                String lastName = (String) contact.getFieldValue(6);
                if (lastName != null) {
                    dest.setSlot07(lastName);
                }
            }

            // Company and department
            if (contact.isFieldSet(7)) {
                FeedEntry fe = (FeedEntry) contact.getFieldValue(7);
                if (fe != null) {
                    // Key 0 gives Slot06, and key 1 (read with a "" default) gives Slot49.
                    String nameFirst = fe.getString(0);
                    if (nameFirst != null) {
                        dest.setSlot06(nameFirst);
                    }
                    
                    // The "" default means a present company entry always sets Slot49, even when
                    // it has no department.
                    String fullName = fe.getString(1, "");
                    if (fullName != null) {
                        dest.setSlot49(fullName);
                    }
                }
            }

            // Categories
            if (contact.hasList(22) && contact.getList(22) != null) {
                List<Object> cats = contact.getList(22);
                int catCount = 0;
                categoryLoop:
                for (int i = 0; i < cats.size(); i += 2) {
                    FeedEntry te = (FeedEntry) cats.get(i);
                    List<?> catTagList = te.getList(0);
                    // A null value means the field does not exist, so ignore it.
                    String category = (String) cats.get(i+1);
                    if (category != null) {
	                    catCount++;
	                    switch (catCount) {
	                    case 1:
	                        dest.setSlot24(category);
	                        break;
	                    case 2:
	                        dest.setSlot25(category);
	                        break;
	                    case 3:
	                        dest.setSlot26(category);
	                        break;
	                    default:
	                        break categoryLoop;
	                    }
                    }
                }
            }

            // Date field 15
            if (contact.isFieldSet(15)) {
                // Formats the date in GMT with the same pattern addDateField parses. For example,
                // the Date for epoch 0 becomes "1970-01-01T00:00:00.000Z".
                Date birthday = (Date) contact.getFieldValue(15);
                if (birthday != null) {
                    SimpleDateFormat easSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    easSdf.setTimeZone(TimeZone.getTimeZone("GMT")); 
                    String easBirthday = easSdf.format(birthday);
                    dest.setSlot55(easBirthday);
                }
            }

            // Date field 14
            if (contact.isFieldSet(14)) {
                // Field 14 is formatted the same way, in GMT, and stored in Slot56.
                Date anniversary = (Date) contact.getFieldValue(14);
                if (anniversary != null) {
                    SimpleDateFormat easSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    easSdf.setTimeZone(TimeZone.getTimeZone("GMT")); 
                    String easAnniversary = easSdf.format(anniversary);
                    dest.setSlot56(easAnniversary);
                }
            }

            // Name record in field 10
            if (contact.isFieldSet(10)) {
                // Key 0 of the field 10 sub-record, the value addNameField writes for type 1, goes
                // to Slot46.
                FeedEntry fe = (FeedEntry) contact.getFieldValue(10);
                if (fe != null) {
                    ContactRecord nnc = new ContactRecord(fe);
                    String nickName = (String) nnc.getFieldValue(0);
                    if (nickName != null) {
                        dest.setSlot46(nickName);
                    }
                }
            }

            // Name record in field 20
            if (contact.isFieldSet(20)) {
                // Field 20, filled by addNameField for type 7, goes to Slot47.
                FeedEntry fe = (FeedEntry) contact.getFieldValue(20);
                if (fe != null) {
                    ContactRecord nnc = new ContactRecord(fe);
                    String nickName = (String) nnc.getFieldValue(0);
                    if (nickName != null) {
                        dest.setSlot47(nickName);
                    }
                }
            }
            
            // Name record in field 11
            if (contact.isFieldSet(11)) {
                // Field 11, filled by addNameField for type 14, goes to Slot48.
                FeedEntry fe = (FeedEntry) contact.getFieldValue(11);
                if (fe != null) {
                    ContactRecord nnc = new ContactRecord(fe);
                    String nickName = (String) nnc.getFieldValue(0);
                    if (nickName != null) {
                        dest.setSlot48(nickName);
                    }
                }
            }
            
            // List field
            if (contact.isFieldSet(12)) {
                // An empty list leaves ListOne unset, so only a list with at least one element is
                // passed on.
                List<Object> list = (List<Object>) contact.getFieldValue(12);
                if (list != null && list.size() > 0) {
                    dest.setListOne(list);
                }
            }
        }
        // Slots with no matching data in the record are never set on dest.
        return dest;
    }
}
