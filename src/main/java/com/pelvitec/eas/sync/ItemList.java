package com.pelvitec.eas.sync;

import com.pelvitec.Z7.service.eas.task.GalEntry;

import java.util.ArrayList;

/**
 * Result of an EAS GAL search: the entries read so far and the total the server reported.
 */
public class ItemList {
    public ArrayList items;
    public int changeCount;

    /**
     * Fields in the order SyncParser reads them: display name, first name, last name, phone, home
     * phone, mobile phone, e-mail address, office, alias, title, company.
     */
    public void addItem(long id, String displayName, String firstName, String lastName, String workPhone,
            String homePhone, String mobilePhone, String email, String office, String alias, String title,
            String company) {
        if (items == null) {
            items = new ArrayList();
        }
        GalEntry entry = new GalEntry();
        entry.name = displayName;
        entry.displayName = displayName;
        entry.firstName = firstName;
        entry.lastName = lastName;
        entry.workPhone = workPhone;
        entry.homePhone = homePhone;
        entry.mobilePhone = mobilePhone;
        entry.email = email;
        entry.office = office;
        entry.alias = alias;
        entry.title = title;
        entry.company = company;
        items.add(entry);
    }
}
