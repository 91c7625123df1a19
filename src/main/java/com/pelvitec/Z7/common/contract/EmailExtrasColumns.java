/*
 * Column type for email extras; it extends BaseColumns directly.
 */
package com.pelvitec.Z7.common.contract;

import android.provider.BaseColumns;

public interface EmailExtrasColumns extends BaseColumns
{
}
