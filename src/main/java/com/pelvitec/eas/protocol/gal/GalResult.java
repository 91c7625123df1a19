/*
 * Collects global address list search results. addGalData wraps each row of contact fields in an
 * immutable GalData and appends it to galData in call order. total is a separate public count that
 * addGalData never changes.
 */
package com.pelvitec.eas.protocol.gal;

import java.util.ArrayList;

public class GalResult  {
    public static class GalData {
        public final long mId;
        public final String mDisplayName;
        public final String mFirstName;
        public final String mLastName;
        public final String mPhone;
        public final String mHomePhone; 
        public final String mMobilePhone; 
        public final String mEmailAddress;
        public final String mOffice;
        public final String mPage;
        public final String mTitle;
        public final String mCompany;

        /**
         * Private, so outside code can get entries only through addGalData. Every field is final
         * and set once here, and null values are stored as given.
         */
        private GalData(long id, String displayName, String firstName, String lastName,
                       String phone, String homePhone, String mobilePhone, String emailAddress, 
                       String office,String page, String title, String company) {
            mId = id;
            mDisplayName = displayName;
            mFirstName = firstName;
            mLastName = lastName;
            mPhone = phone;
            mHomePhone = homePhone;
            mMobilePhone = mobilePhone;
            mEmailAddress = emailAddress;            
            mOffice = office;
            mPage = page;
            mTitle = title;
            mCompany = company;
        }
    }

    public int total;
    /**
     * Public and mutable, so callers can also read or change the list directly; it starts out
     * empty.
     */
    public ArrayList<GalData> galData = new ArrayList<GalData>();

    public void addGalData(long id, String displayName, String firstName, String lastName,
                           String phone, String homePhone, String mobilePhone, String emailAddress, 
                           String office, String page, String title, String company) {
        galData.add(new GalData(id, displayName, firstName, lastName, phone, homePhone, mobilePhone,
        		                emailAddress, office, page, title, company));
    }
}
