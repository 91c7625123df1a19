/*
 * Column type for dbprefs; it extends BaseColumns directly.
 */
package com.pelvitec.Z7.common.contract;

import android.provider.BaseColumns;

public interface DbPrefsColumns extends BaseColumns
{
}
