/*
 * Writes the options of a Sync request from a SyncProperties. It writes an optional change-window
 * pair, then an options block with a filter code. In MIME mode the block holds a truncation code;
 * otherwise it holds a body preference block with the byte limit.
 */
package com.pelvitec.calendar.sync;

import com.pelvitec.eas.wbxml.CaptureBuffer;

import java.io.IOException;

public class SyncOptionsWriter {
    private SyncProperties properties;
    private boolean mimeMode;
    /**
     * Thresholds in bytes. truncationCode returns the first index whose size is not below the
     * request, so 6144 gives 3 and only size 0 gives 0.
     */
    private final int[] TRUNCATION_SIZES = { 0, 4 * 1024, 5 * 1024, 7 * 1024, 10 * 1024, 20 * 1024, 50 * 1024,
            100 * 1024 };
    private static final int[] FILTER_DAYS = { 0, 1, 3, 7, 14, 30 };

    public SyncOptionsWriter(SyncProperties properties, boolean mimeMode) {
        this.properties = properties;
        this.mimeMode = mimeMode;
    }

    public void writeOptions(CaptureBuffer buf, boolean isFirstSync) throws IOException {
        // A first sync uses 16. Any value outside 1 to 512 becomes 512.
        int syncWindow = isFirstSync ? 0x10 : properties.getSyncWindowSize();
        if (syncWindow <= 0 || syncWindow > 0x200) {
            syncWindow = 0x200;
        }
        if (properties.getChanges()) {
            buf.tag(19);
            buf.data(21, syncWindow);
        }
        buf.start(23);
        buf.data(27, 1);

        int filterType = filterDaysCode(properties.getFilteredDays());
        buf.data(24, filterType);

        int truncationSize = properties.getTruncationSize();
        // Negative sizes, or sizes above 102400, become 102400.
        if (truncationSize < 0 || truncationSize > 100 * 1024) {
            truncationSize = 100 * 1024;
        }
        if (mimeMode) {
            String sizeString = String.valueOf(truncationCode(truncationSize));
            buf.data(25, sizeString);
            if (properties.getContentType() == BodyType.MIME) {
                buf.data(34, 2);
                buf.data(35, sizeString);
            }
        } else {

            // Set the body type.
            String type = mimeTypeCode();
            buf.start(1093);
            buf.data(1094, type);
            if (properties.isAllOrNone() && truncationSize > 0)
                buf.data(1096, "1");
            buf.data(1095, truncationSize);
            // End of the body preference block.
            buf.end();
        }
        // End of the options block.
        buf.end();
    }

    private String mimeTypeCode() {
        return properties.usesMimeType() ? "2" : "1";
    }

    private int truncationCode(int size) {
        for (int i = 0; i < TRUNCATION_SIZES.length; i++) {
            if (size <= TRUNCATION_SIZES[i]) {
                return i;
            }
        }
        return 8;
    }

    private int filterDaysCode(int days) {
        // Zero, negative and 30 or more map to the last index. Otherwise the nearest entry wins,
        // with ties going to the lower one: 5 days is 2 from both 3 and 7, giving index 2, and 10
        // gives index 3.
        if (days <= 0 || days >= 30) {
            return FILTER_DAYS.length - 1;
        }
        for (int i = 1; i < FILTER_DAYS.length; i++) {
            if (days <= FILTER_DAYS[i]) {
                if (days == FILTER_DAYS[i])
                    return i;
                return (days - FILTER_DAYS[i - 1] > FILTER_DAYS[i] - days) ? i : i - 1;
            }
        }
        return FILTER_DAYS.length - 1;
    }
}
