/*
 * Column names for Ping services, inheriting only the BaseColumns constants.
 */
package com.pelvitec.Z7.common.contact;

import android.provider.BaseColumns;

public interface PingServicesColumns extends BaseColumns
{
  
}
