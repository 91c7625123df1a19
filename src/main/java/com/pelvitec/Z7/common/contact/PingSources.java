/*
 * Holds the content URI of the Ping sources table; the private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contact;

import android.net.Uri;

public final class PingSources implements PingSourcesColumns
{
  public static final Uri sourcesUri = Uri.parse("content://com.valrevio.Z7.PingContentProvider/pingsources");

  private PingSources()
  {
  }
}
