/*
 * Column names for feed item rows, adding nothing beyond BaseColumns' _ID and _COUNT.
 */
package com.pelvitec.Z7.service.feed;

import android.provider.BaseColumns;

public interface FeedItemsColumns extends BaseColumns {
}
