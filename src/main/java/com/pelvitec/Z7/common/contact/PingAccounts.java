/*
 * Finds the account used for Ping chat and applies batches of operations to the Ping content
 * provider. getPingChatAccountId scans matching accounts for the first whose service is "mylife",
 * and getPingChatAccount turns that id into its preferences. applyBatch runs a batch through a
 * provider client, serialized on the class lock.
 */
package com.pelvitec.Z7.common.contact;

import android.content.ContentProviderClient;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.ArrayList;
import java.util.logging.Level;

public class PingAccounts
{
  // Returns the id of the first "mylife" account, or -1 if there is none
  public static int getPingChatAccountId(Context context)
  {
    Cursor accountCursor = null;
    try
    {
      // Both bind arguments are "5": scope must equal 5 and status must differ from 5. Below,
      // column 0 is read as the id and column 1 as the service.
      accountCursor = context.getContentResolver().query(Accounts.accountsUri, ContactQueryConstants.rawContactAccountProjection,
          "scope = ? AND status != ?", new String[] { "5", "5" },null);

      if (accountCursor!=null && accountCursor.getCount()>0 && accountCursor.moveToFirst())
      {
        do
        {
          String service = accountCursor.getString(1);
          // A row with a null service is skipped.
          if("mylife".equals(service))
          {
            // Returning inside the try still runs the finally block, so the cursor is closed.
            return accountCursor.getInt(0);
          }
        } while (accountCursor.moveToNext());
      }
    }
    catch(Exception e)
    {
      if (Z7Logger.isLoggable(Level.SEVERE))
      {
        Z7Logger.log( Level.SEVERE, "PingSharedCommons", "Error in getPingChatAccountId ", e);
      }
    }
    finally
    {
      if(accountCursor != null)
      {
        accountCursor.close();
      }
    }

    // -1 covers no match, no rows, a null cursor and any exception.
    return -1;
  }

  public static Z7Preferences getPingChatAccount(Context context)
  {
    int acctId = getPingChatAccountId(context);

    // Only positive ids yield preferences, so an id of 0 gives null just as -1 does.
    return  (acctId>0 ? PreferencesProvider.forAccount(context, acctId) : null);
  }
  
  public static synchronized ContentProviderResult[] applyBatch(ArrayList batch, Context context)
  {
    ContentProviderResult[] results = null;
    if(batch != null && batch.size() > 0)
    {
      ContentResolver resolver = context.getContentResolver();
      // When the client is null, nothing runs and the method returns null.
      ContentProviderClient client = resolver.acquireContentProviderClient("com.valrevio.Z7.PingContentProvider");
      if(client != null)
      {
        try
        {
          // Any failure is logged and results stays null, so null means either empty input or
          // failure.
          results = client.applyBatch(batch);
        }
        catch(Exception e)
        {
          if (Z7Logger.isLoggable(Level.SEVERE))
          {
            Z7Logger.log( Level.SEVERE, "PingSharedCommons", "Error in applyBatch", e);
          }	
        }
        finally
        {
          // The client is released whether or not the batch succeeds.
          client.release();
        }
      }
    }
    return results;
  }
}
