/*
 * Lets the user choose contacts and calendar sync for a newly created account. onCreate shows a
 * wait layout, looks up the native account for the "account_id" extra, and finishes with RESULT_OK
 * if there is none. runProgressTask asks the account's engine to load counts through a callback
 * bound to this activity's handler, and showServiceOptions then draws the two options. onClick
 * toggles the options and, on Next, posts a sync task with the chosen flags and finishes.
 */
package com.pelvitec.Z7.app.provisioning;

import android.accounts.Account;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.HandlerCallback;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.shared.Z7Logger;

public class ProvSelectServices extends ProvActivity implements View.OnClickListener{

	/**
	 * From the "account_id" extra, with 0 when it is missing; used both for the account lookup and
	 * for the engine.
	 */
	int accountId;
	/**
	 * When true, turning contacts sync off shows dialog 29.
	 */
	boolean isMsn;
	Account nativeAccount;
	
	CheckBox calendarCheck;
	private CheckBox contactsCheck;
	
	private Button nextButton = null;
	private LinearLayout contactsContainer = null;
	private LinearLayout calendarContainer = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.accountId = getIntent().getIntExtra("account_id", 0);
        this.isMsn = getIntent().getBooleanExtra("msn", false);
        
        setContentView(R.layout.prov_wait);        
        this.nativeAccount = AppUtility.getAccountForId(this, accountManager, this.accountId);
        
        if (this.nativeAccount == null) {
            Z7Logger.warning("ProvSelectServices", "Native account not found. Skipping selecting services.");
            setResult(RESULT_OK);
            finish();
        }
        
        runProgressTask();
    }
    
    private void runProgressTask()
    {
    	ProvSelectServicesCallback handlerCallback = 
    		new ProvSelectServicesCallback(ProvSelectServices.this);
    	// Wrapping the callback in a HandlerCallback on the handler's looper delivers the count
    	// results on that looper's thread.
    	HandlerCallback hc = new HandlerCallback(handler.getLooper(), handlerCallback);
        accountManager.getEngine(accountId).loadCounts(hc);
    }

    /*
    * This method will show Contact and Calendar options and also the next button. 
    */
    void showServiceOptions(boolean showContacts, Boolean showCalendar) {  	
    	// Replaces the wait layout; each frame is shown or removed according to its flag, and the
    	// checkboxes start from the check_sync_contacts and check_sync_calendar resources.
    	setContentView(R.layout.prov_select_services);
    	    	
    	findViewById(R.id.calendar_frame).setVisibility(showCalendar?View.VISIBLE:View.GONE);
    	findViewById(R.id.contact_frame).setVisibility(showContacts?View.VISIBLE:View.GONE);
    	
		contactsCheck = (CheckBox) findViewById(R.id.checkbox_sync_contacts);
		calendarCheck = (CheckBox) findViewById(R.id.checkbox_sync_calendar);

        // Same effect as setChecked with the resource value.
        if(!getResources().getBoolean(R.bool.check_sync_contacts))
        	contactsCheck.setChecked(false);
        else
        	contactsCheck.setChecked(true);
        
        if(!getResources().getBoolean(R.bool.check_sync_calendar))
        	calendarCheck.setChecked(false);
        else
        	calendarCheck.setChecked(true);
		
        contactsCheck.setOnClickListener(this);
        calendarCheck.setOnClickListener(this);
        
        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
        
		// Each container takes clicks through this activity and gets its own focus and touch
		// listeners, so the whole row acts as a toggle.
		this.contactsContainer = (LinearLayout) findViewById(R.id.contacs_sync_container);
		this.contactsContainer.setOnFocusChangeListener(
				new ProvSelectServicesContactsFocusListener(ProvSelectServices.this));
		this.contactsContainer.setOnClickListener(ProvSelectServices.this);

		this.contactsContainer.setOnTouchListener(
				new ProvSelectServicesContactsTouchListener(ProvSelectServices.this));
		
		this.calendarContainer = (LinearLayout) findViewById(R.id.calendar_sync_container);
		this.calendarContainer.setOnClickListener(this);

		this.calendarContainer.setOnFocusChangeListener(
				new ProvSelectServicesCalendarFocusListener(ProvSelectServices.this));
		calendarContainer.setOnTouchListener(
				new ProvSelectServicesCalendarTouchListener(ProvSelectServices.this));
    }

	@Override
	public void onClick(View v)
	{
		// Read before branching, so the sync task gets the states as they were when Next was
		// pressed.
		boolean syncContacts = contactsCheck.isChecked();
		boolean syncCalendar = calendarCheck.isChecked();
		if(v == nextButton)
		{
			ProvSelectServicesSyncTask work = 
				new ProvSelectServicesSyncTask(ProvSelectServices.this, syncContacts, syncCalendar);
			// The sync task is posted under a fixed key, and the activity finishes with RESULT_OK
			// without waiting for it.
			getDialogHelper().postUnique(work, "provSelectServices.activeService");
			setResult(RESULT_OK);
			finish();
		}
		else if (v == contactsContainer)
		{
			// A row click checks the box before toggling it, while a direct checkbox click has
			// already toggled it, hence the opposite tests; in both cases the MSN dialog appears
			// when contacts sync is turned off.
			if (contactsCheck.isChecked() && isMsn)
			{
				showDialog(29);
			}
			contactsCheck.setChecked(!contactsCheck.isChecked());
		}
		else if (v == contactsCheck)
		{
			if (!contactsCheck.isChecked() && isMsn)
			{
				showDialog(29);
			}
		}
		else if (v == calendarContainer)
		{	
			// Calendar toggles have no warning dialog.
			calendarCheck.setChecked(!calendarCheck.isChecked());
		}
	}
}
