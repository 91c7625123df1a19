/*
 * Common parent of the email column types; it declares nothing beyond BaseColumns, such as _ID.
 */
package com.pelvitec.Z7.common.contract;

import android.provider.BaseColumns;

public interface BaseProviderColumns extends BaseColumns
{
}
