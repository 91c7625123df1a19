/*
 * Caches process-wide the ids of enabled services from the Ping services provider, and a SQL
 * selection string built from them. Both caches are static, filled lazily under the class lock,
 * and reset by clearCache so the next call queries again. The filter keeps rows whose service is
 * an enabled call, sms or facebook, or whose service_type is any other enabled service. When
 * facebook is not enabled, it also drops facebook rows.
 */
package com.pelvitec.Z7.common.contact;

import android.content.Context;
import android.database.Cursor;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

public class EnabledServices 
{ 
	public static String logTag                  = "PingServicesCache";
    /**
     * Null means not loaded yet. It stays null after an empty or failed query, so the next call
     * queries again.
     */
    private static ArrayList enabledServices       = null;
    private static String serviceFilter   = null;
    /**
     * Stands in when no services load, so the removes below run on an empty list and find nothing.
     */
    private final static ArrayList emptyServices = new ArrayList();
    
  public static synchronized ArrayList getEnabledServices(Context context)
  {
    if (enabledServices != null)
      return enabledServices;

    ArrayList returnValue= null;
    Cursor serviceCursor = null;
    
    try
    {
        
      // Only rows with svc_status=1 count as enabled.
      serviceCursor = context.getContentResolver().query(PingServices.servicesUri, ContactQueryConstants.serviceProjection, "svc_status=1",null,null);
      if (serviceCursor != null && serviceCursor.moveToFirst())
      {
        // The list is assigned only when at least one row exists, so an empty result is never
        // cached.
        enabledServices = new ArrayList();
        do
        {
          String serviceName =  serviceCursor.getString(serviceCursor.getColumnIndex("svc_id"));
          enabledServices.add(serviceName);
        }while(serviceCursor.moveToNext());
        
        returnValue = enabledServices;
      }
    }
    catch(Exception e)
    {
    	if (Z7Logger.isLoggable(Level.SEVERE))
    	{
    		Z7Logger.log( Level.SEVERE, logTag, "Error in getEnabledServices ", e);
    	}
    }
    finally
    {
      if(serviceCursor != null)
        serviceCursor.close();
    }
    
    // Null means no rows or an error, and callers must handle it.
    return returnValue;
  }
  
  public static synchronized String getServiceFilter(Context context)
  {
    if (serviceFilter != null)
      return serviceFilter;
    
    //build query
    StringBuffer serviceFilterQuery = new StringBuffer();

    ArrayList serviceList = getEnabledServices(context);
    ArrayList enabledServices = null;
    if (serviceList != null)
    {
    	// A clone is needed because the removes below would otherwise change the cached list.
    	enabledServices = (ArrayList)(serviceList.clone());
    }
    else
    {
    	enabledServices = emptyServices;
    }

    // These three are matched by the service column rather than service_type, so they are pulled
    // out of the service_type list.
    boolean facebook = enabledServices.remove("facebook");
    boolean phone = enabledServices.remove("call");
    boolean sms = enabledServices.remove("sms");
    
    ArrayList notSVD = new ArrayList();
    if (phone || sms || facebook)
    {
      if(phone)
        notSVD.add("call");
  
      if(sms)
        notSVD.add("sms");
  
      if(facebook)
        notSVD.add("facebook");
    }
    
    // With call, email and facebook enabled, the result is "( (service IN ('call','facebook')) OR
    // (service_type IN ('email')) ) " with no facebook exclusion.
    serviceFilterQuery.append("( (");
    serviceFilterQuery.append("service");
    serviceFilterQuery.append(" IN ");
    serviceFilterQuery.append(toSqlList(notSVD));
    serviceFilterQuery.append(") ");    
    
    serviceFilterQuery.append(" OR ");
    serviceFilterQuery.append(" (");
    serviceFilterQuery.append("service_type");
    serviceFilterQuery.append(" IN ");
    serviceFilterQuery.append(toSqlList(enabledServices));
    serviceFilterQuery.append(") ) ");
    
    // Without facebook enabled, facebook rows are excluded even if their service_type is enabled.
    if(!facebook)
    {
      serviceFilterQuery.append(" AND (");
      serviceFilterQuery.append("service");
      serviceFilterQuery.append(" <> '");
      serviceFilterQuery.append("facebook");
      serviceFilterQuery.append("') ");
    }
    // The filter is cached even when built from an empty list, and it is not rebuilt until
    // clearCache runs.
    serviceFilter = serviceFilterQuery.toString();
    return serviceFilter;
  }

  /*
   * Clears any cached state so that it can be re-initialized.
   */
  public static synchronized void clearCache()
  {
    serviceFilter = null;
    enabledServices = null;
  }

  /**
   * Quotes each element and joins them, so [a, b] gives ('a','b'); a null or empty list gives (),
   * an empty IN list.
   */
  private static String toSqlList(ArrayList list)
  {
    if (list != null && list.size() != 0)
    {
      StringBuffer b = new StringBuffer();
      b.append("(");
      
      for(Iterator i = list.iterator();i.hasNext();)
      {
        b.append("'").append((String)i.next()).append("',");
      }
      
      // Drops the trailing comma left by the loop.
      b.setLength(b.length()-1);
      return b.append(")").toString();
    }
    else
    {
      return "()";
    }
  }
}
