/*
 * Adds nothing to the _ID and _COUNT names inherited from BaseColumns.
 */
package com.pelvitec.Z7.common.contact;

import android.provider.BaseColumns;

public interface HotButtonAppColumns extends BaseColumns {
	
}
