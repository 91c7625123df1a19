/*
 * Holds the content URI of the Ping services table, which EnabledServices queries; the class
 * cannot be instantiated.
 */
package com.pelvitec.Z7.common.contact;

import android.net.Uri;

public final class PingServices implements PingServicesColumns 
{
  public static final Uri servicesUri  = Uri.parse("content://com.valrevio.Z7.PingContentProvider/pingservices");

  private PingServices()
  {
  }
}
