/*
 * Abstract cursor adapter for account rows that can also back a spinner; it keeps an inflater from
 * the given context for subclasses to build views.
 */
package com.pelvitec.Z7.app;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.widget.CursorAdapter;
import android.widget.SpinnerAdapter;

public abstract class AccountsAdapter extends CursorAdapter implements SpinnerAdapter
{
    /**
     * Includes _id, which CursorAdapter needs.
     */
    public static final String[] PROJECTION = new String[] {"_id", "account_id", "name", "name_id", "user_name", "scope", "provision_name", "am_type"};
    
    protected LayoutInflater inflater;
    
    public AccountsAdapter(Context context, Cursor c)
    {
        super(context, c);
        
        inflater = LayoutInflater.from(context);
    }
}
