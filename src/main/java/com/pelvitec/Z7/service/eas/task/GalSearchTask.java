/*
 * Runs a global address list search for a query string and passes the matches to the session's
 * ContactSearchManager. execute submits the search request. onSuccess turns each returned GalEntry
 * into a DisplayName whose numbered slots hold lists that pair a type entry with a value, adds
 * them all in one call, and finishes the search with SUCCESS. onFailure finishes the search with
 * FAILURE, except when the server does not support the command.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.common.f.DisplayName;
import com.pelvitec.eas.EasException;
import com.pelvitec.mail.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.Z7.service.eas.task.GalEntry;
import com.pelvitec.eas.sync.ItemList;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.ContactManagerCore;
import com.pelvitec.contact.ContactSearchManager;
import com.pelvitec.contact2.TagEntry;
import com.pelvitec.contact2.TagList;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;

import java.util.ArrayList;
import java.util.List;

public class GalSearchTask extends EasTask 
{
	private String query;
	
	public GalSearchTask(EasEventHandler account, String query)
	{
		super(SdTaskType.EAS_GAL_TASK, account);
		this.query = query;
	}
	
	@Override
	public void execute()
	{
		submitTask(new com.pelvitec.g.task.GalSearchTask(query));
	}

	@Override
	protected void onSuccess() 
	{
		// This is null when onFailure accepted an unsupported-command error: onError then stored
		// no failure and the task completed as SUCCESS, so the manager gets SUCCESS with no
		// results.
		ItemList galResult = (ItemList) getValue(10009);
			    
	    ClientContext context = getEasAccount().getSession();
	    ContactSearchManager cbManager = context.getContactSearchManager();

	    if(galResult != null && galResult.items != null)
	    {
		    List<DisplayName> valuesList = new ArrayList<DisplayName>(); 
			for(GalEntry value : (ArrayList<GalEntry>) galResult.items)
			{
				DisplayName result = new DisplayName();
				// The name is stored as a pair: an empty tag entry, then the entry's name.
				List<Object> nameList = new ArrayList<Object>();
				ArrayList<String> nameParts = new ArrayList<String>();
				TagEntry firstNameTaggedEntry = new TagEntry(); 
				firstNameTaggedEntry.setTags(0, new TagList(nameParts));
				nameList.add(firstNameTaggedEntry);
				nameList.add(value.name);
				result.put(3, nameList);
				
				// The list holds a placeholder entry first and the company/title entry second; it
				// is put under slot 1 only when that entry reports a field.
				List<FeedEntry> organizationName = new ArrayList<FeedEntry>();
				organizationName.add(new FeedEntry());
				FeedEntry companyNameEntry = new FeedEntry();
				organizationName.add(companyNameEntry);
				
				 if(value.company != null && value.company.length() > 0)
				 {
					 companyNameEntry.setField(0, value.company);
				 }
				 
				  if (value.title != null && value.title.length() > 0)
				  {
					companyNameEntry.setField(1, value.title);
				  }   			
				 
				 if(companyNameEntry.getFieldCount() > 0)
				 {
					result.put(1, organizationName);
				 }
				 
				 // The same pairing is used here: an empty string in the type position, then the
				 // email address.
				 List<Object> emails = new ArrayList<Object>();
				 result.put(5, emails);
				 emails.add("");
				 emails.add(value.email);
				 
				 String email = value.alias;
				 String displayName = value.displayName;
				 // The single IM entry holds the alias (empty if null) in field 0, an empty string
				 // in field 1, and a one-item list with the display name (empty if null) in field
				 // 6.
				 FeedEntry entry = new FeedEntry();
				 if(email == null)
				 {
					 email = "";
				 }
				 entry.setField(0, email);
				 entry.setField(1, "");
				 ArrayList<FeedEntry> ims = new ArrayList<FeedEntry>();
				 ims.add(entry);
				 result.put(7, ims);
				 
				 ArrayList<String> imAddress = new ArrayList<String>();
				 if(displayName == null)
				 {
					 displayName = "";
				 }
				 imAddress.add(displayName);				 
				 entry.setField(6, imAddress);

				 List<Object> phone = new ArrayList<Object>();
				 // The phone list is put under slot 4 before it is filled, so slot 4 holds a list
				 // even when there is no number. Each number adds a type entry and then the
				 // number: work "123" and mobile "456" give [WORK entry, "123", CELL entry,
				 // "456"].
				 result.put(4, phone);
				 if(value.workPhone != null && value.workPhone.length() > 0)
				 {
					 List<String> e = new ArrayList<String>();
					 e.add("WORK");
					 FeedEntry num = new FeedEntry();
					 num.setField(0, e);
					 phone.add(num);
					 phone.add(value.workPhone);
				 }
				 
				 if(value.homePhone != null && value.homePhone.length() > 0)
				 {
					 List<String> e = new ArrayList<String>();
					 e.add("HOME");
					 FeedEntry num = new FeedEntry();
					 num.setField(0, e);
					 phone.add(num);
					 phone.add(value.homePhone);
				 }
				 
				 if(value.mobilePhone != null && value.mobilePhone.length() > 0)
				 {
					 List<String> e = new ArrayList<String>();
					 e.add("CELL");
					 FeedEntry num = new FeedEntry();
					 num.setField(0, e);
					 phone.add(num);
					 phone.add(value.mobilePhone);
				 }
				 
				 if(phone.isEmpty() == false)
				 {
					 result.put(4, phone);
				 }
				 
				 if(value.website != null && value.website.length() > 0)
				 {
					 List e = ContactManagerCore.websiteTypesFor(5);
					 TagEntry type = new TagEntry();
					 type.setTags(0, new TagList(e));
					 
					 List<Object> website = new ArrayList<Object>();					 
					 website.add(type);
					 website.add(value.website);
					 result.put(9, website);
				 }
								
				valuesList.add(result);
			}
		    
	        cbManager.addResults(valuesList, getEasAccount());
        }
	    cbManager.finishTask(this, Result.SUCCESS);
	}
	
	@Override
	protected boolean onFailure(ActiveSyncException exception)
	{

        boolean restartSync = false;
		// Returning true makes resolveFailure return no failure, so the task completes as SUCCESS
		// and onSuccess finishes the search. Any other error finishes the search here with FAILURE
		// and returns false, so EasTask maps the code to a Failure.
		if(exception.getCode() == EasException.CODE_COMMAND_UNSUPPORTED_BY_SERVER)
		{
            restartSync = true;
		}
		else
		{
			ClientContext context = getEasAccount().getSession();
			ContactSearchManager cbManager = context.getContactSearchManager();
			cbManager.finishTask(this, Result.FAILURE);
		}
		
		return restartSync;
	}
}
