/*
 * Holds the content URIs for the Ping event resources of the Ping content provider. The class has
 * only constant fields and cannot be instantiated.
 */
package com.pelvitec.Z7.common.contact;

import android.net.Uri;

public final class PingEvents implements PingEventsColumns
{
  public static final Uri eventsUri   = Uri.parse("content://com.valrevio.Z7.PingContentProvider/pingevents");

  public static final Uri contactsUri = Uri.parse("content://com.valrevio.Z7.PingContentProvider/pingevents/contacts");
  
  public static final Uri sourceKeyUri = Uri.parse("content://com.valrevio.Z7.PingContentProvider/pingevents/sourcekey");
  
  public static final Uri idUri        = Uri.parse("content://com.valrevio.Z7.PingContentProvider/pingevents/id");
  
  public static final Uri unreadUri   = Uri.parse("content://com.valrevio.Z7.PingContentProvider/pingevents/unread");

  public static final Uri topNUri    = Uri.parse("content://com.valrevio.Z7.PingContentProvider/pingevents/topn");
  
  public static final Uri hasUnreadUri = Uri.parse("content://com.valrevio.Z7.PingContentProvider/pingevents/hasunread");

  /**
   * Private, so the class is used only for its constants.
   */
  private PingEvents()
  {
  }

}
