/*
 * Runs a global address list lookup for one search string over EAS and turns each returned entry
 * into a Z7ThinContact for the contact search manager. execute hands a GalTask to the base class.
 * Once that finishes, handleSDTaskFinished reads the result stored under key 10009, builds one
 * contact per entry by putting lists under integer keys, registers them with the account and then
 * signals search completion. Listeners get Z7_OK after a finished task, even when no entries came
 * back, and Z7_E_FAIL on any task-specific exception except an unsupported-command one, which
 * returns true without notifying.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.common.util.Z7ThinContact;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.contact.ContactManagerCore;
import com.pelvitec.contact.ContactSearchManager;
import com.pelvitec.contact.Z7ContactParameter;
import com.pelvitec.contact.Z7ContactParameterMap;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.gal.GalResult;
import com.pelvitec.eas.task.GalTask;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Failure;
import com.pelvitec.token.Result;

import java.util.ArrayList;
import java.util.List;

public class Z7GalTask extends Z7EasTask
{
    /**
     * Search text given at construction, passed unchanged to each GalTask built by execute.
     */
    private String mSearchString;

    public Z7GalTask(EasEventHandler easEventHandler, String aSearchedName)
    {
        super(SDTask.Type.EAS_GAL_TASK, easEventHandler);
        mSearchString = aSearchedName;
    }

    @Override
    public void execute() throws EasException
    {
        executeEasTask(new GalTask(mSearchString));
    }

    @Override
    protected void handleSDTaskFinished()
    {
        // Reads the GAL response stored under key 10009; the cast throws ClassCastException if
        // some other type is stored there.
        GalResult galResult = (GalResult) get(10009);
        ContactSearchManager contactSearchManager = getEasAccount().getServiceContext().getContactSearchManager();

        // With no result or no entries nothing is added, yet the search is still reported complete
        // with Z7_OK below.
        if ((galResult != null) && (galResult.galData != null))
        {
            // Build data for contact manager
            List searchContacts = new ArrayList();

            // Each GAL entry becomes one contact; multi-valued fields are lists in which a
            // parameter entry is followed by its value.
            for (GalResult.GalData data : galResult.galData) {
                // Create contact instance
                Z7ThinContact thinContact = new Z7ThinContact();

                // *** Create email data ***
                // Create properties and put them to the contact
                List emailsList = new ArrayList();
                List<String> emailTypeList = new ArrayList<>();
                Z7ContactParameterMap parameterMap = new Z7ContactParameterMap();
                // The email's type list is left empty, so the address carries no type, and the
                // address itself is added even when null.
                parameterMap.setParameter(0, new Z7ContactParameter(emailTypeList));
                emailsList.add(parameterMap);
                emailsList.add(data.mEmailAddress);
                thinContact.put(5, emailsList);

                // *** Create name data ***
                List<FeedEntry> nameList = new ArrayList<>();
                // The first element of the name list stays an empty FeedEntry; the actual names go
                // into the second one.
                nameList.add(new FeedEntry());
                FeedEntry nameMap = new FeedEntry();
                nameList.add(nameMap);

                if (data.mLastName != null && data.mLastName.length() > 0)
                {
                    nameMap.put(0, data.mLastName);
                }

                if (data.mFirstName != null && data.mFirstName.length() > 0)
                {
                    nameMap.put(1, data.mFirstName);
                }

                // The name list is attached only when last or first name is non-empty; e.g. an
                // entry with only a first name yields nameMap {1: first} and the list is set.
                if (nameMap.size() > 0)
                {
                    thinContact.put(1, nameList);
                }

                // *** Create nickname data ***
                List<String> nickNameList = new ArrayList<>();
                // The nickname list is always set, with an empty first element and the display
                // name second, which may be null.
                thinContact.put(3, nickNameList);

                nickNameList.add("");
                nickNameList.add(data.mDisplayName);

                // *** Create company and job title data ***
                String company = data.mCompany;
                String jobTitle = data.mTitle;

                FeedEntry organization = new FeedEntry();
                // A null company or title becomes an empty string, so the organization always
                // carries keys 0, 1 and 6.
                organization.put(0, company != null ? company : "");
                organization.put(1, "");
                List tmpList = new ArrayList();
                tmpList.add(organization);
                thinContact.put(7, tmpList);

                tmpList = new ArrayList();
                tmpList.add(jobTitle != null ? jobTitle : "");
                // Adding the title after the organization went into the earlier list still reaches
                // the contact, because that list holds the same FeedEntry object.
                organization.put(6, tmpList);

                // *** Create phone numbers data ***
                List phoneList = new ArrayList();
                // Key 4 is set before any number is checked, so every contact carries a phone
                // list, empty when no number is present.
                thinContact.put(4, phoneList);


                // Numbers are appended as pairs of a type map and the number, in WORK, HOME, CELL
                // order; e.g. a work and a mobile number give [WORK map, work number, CELL map,
                // mobile number].
                if (data.mPhone != null && data.mPhone.length() > 0)
                {
                    List<String> phoneTypes = new ArrayList<>();
                    phoneTypes.add("WORK");
                    FeedEntry phoneMap = new FeedEntry();
                    phoneMap.put(0, phoneTypes);
                    phoneList.add(phoneMap);
                    phoneList.add(data.mPhone);
                }

                if (data.mHomePhone != null && data.mHomePhone.length() > 0)
                {
                    List<String> phoneTypes = new ArrayList<>();
                    phoneTypes.add("HOME");

                    FeedEntry phoneMap = new FeedEntry();
                    phoneMap.put(0, phoneTypes);
                    phoneList.add(phoneMap);
                    phoneList.add(data.mHomePhone);
                }

                if (data.mMobilePhone != null && data.mMobilePhone.length() > 0)
                {
                    List<String> phoneTypes = new ArrayList<>();
                    phoneTypes.add("CELL");
                    FeedEntry phoneMap = new FeedEntry();
                    phoneMap.put(0, phoneTypes);
                    phoneList.add(phoneMap);
                    phoneList.add(data.mMobilePhone);
                }

                if (!phoneList.isEmpty())
                {
                    thinContact.put(4, phoneList);
                }

                // *** Create web addresses data ***
                if (data.mPage != null && data.mPage.length() > 0)
                {
                    // The website type comes from converting local type 5; a website list is added
                    // only for a non-empty page.
                    List<String> websiteTypeList = ContactManagerCore.convertLocalWebsiteTypeToZ7Type(5);
                    Z7ContactParameterMap websiteParameterMap = new Z7ContactParameterMap();
                    websiteParameterMap.setParameter(0, new Z7ContactParameter(websiteTypeList));
                    List urls = new ArrayList();
                    urls.add(websiteParameterMap);
                    urls.add(data.mPage);
                    thinContact.put(9, urls);
                }

                // Add this contact to the result list
                searchContacts.add(thinContact);
            } // for
            // All contacts from this response are passed in one call, tied to this task's account.
            contactSearchManager.addSearchContacts(searchContacts, getEasAccount());
        }

        // Notify contact search listeners
        contactSearchManager.notifySearchComplete(this, Result.Z7_OK);

    }

    @Override
    protected boolean handleTaskSpecificExceptions(EasException aException) throws Failure
    {
        boolean schedule = false;

        // Only an unsupported-command error returns true and skips the notification; every other
        // code reports Z7_E_FAIL to search listeners and returns false.
        if (aException.getCode() == EasException.CODE_COMMAND_UNSUPPORTED_BY_SERVER)
        {
            schedule = true;
        }
        else
        {
            ContactSearchManager contactSearchManager = getEasAccount().getServiceContext().getContactSearchManager();

            // Notify contact search listeners
            contactSearchManager.notifySearchComplete(this, Result.Z7_E_FAIL);
        }

        return schedule;
    }
}
