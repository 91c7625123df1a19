package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.wbxml.CaptureBuffer;

import java.io.IOException;

/**
 * Sync properties tag serialization
 */
public class SyncPropertiesSerializer {

    /**
     * Window size used for the first sync packet. The window size controls the
     * number of changes (Add / Delete / Change) sent from the server to the
     * device in a single response.
     */
    public static final int WINDOW_SIZE_FOR_INITIAL_PACKET = 16;

    // Day counts of the filter types; the index is the filter type value
    private static final int[] EAS_FILTER_DAY_CONSTANTS = new int[] {
            0,
            1,
            3,
            7,
            14,
            30
    };

    // truncation values for EAS version 2.5; the index is the truncation
    // constant sent to the server
    private final int[] EAS_2003_SIZE_CONSTANTS = new int[] {
            0, /* 0 bytes */
            4 * 1024, /* 4KB */
            5 * 1024, /* 5KB */
            7 * 1024, /* 7KB */
            10 * 1024, /* 10KB */
            20 * 1024, /* 20KB */
            50 * 1024, /* 50KB */
            SyncProperties.MAX_TRUNCATION_SIZE
    /* 100KB */
    };

    public static final String BODY_PREFERENCE_TEXT = "1";
    public static final String BODY_PREFERENCE_HTML = "2";
    /**
     * Equals the last day table entry; days at or above it map to that entry.
     */
    private static final int MAX_FILTER_DAYS = 30;

    // Sizes values for EAS 2.5
    public static final int NO_TRUNCATION = 8;

    // Maximum truncation size, in bytes
    public static final int MAX_TRUNCATION_SIZE = 100 * 1024;
    public static final int MAX_WINDOW_SIZE = 512;
    public static final int DEFAULT_WINDOW_SIZE = 64;

    private SyncProperties mProperties;
    private boolean mIsEasVersion2003;

    /**
     * Creates object for serialization <Filter type> OPTIONS page <Body
     * Preference type> AIRSYNCBASE page
     */
    public SyncPropertiesSerializer(SyncProperties properties, boolean isEasVersion2003) {
        mProperties = properties;
        mIsEasVersion2003 = isEasVersion2003;
    }

    /**
     * Serialize SyncProperties in XML according to page tags space
     * 
     * @param s serializer
     * @param isFirstSyncPacket true if packet is first one, false otherwise
     */
    public void serialize(CaptureBuffer s, boolean isFirstSyncPacket) throws IOException {

        // the first packet uses a small window, later ones the configured size
        int winSize = isFirstSyncPacket ? WINDOW_SIZE_FOR_INITIAL_PACKET : mProperties
                .getWindowSize();

        // A window of zero, negative or above 512 becomes 512, not the default of 64.
        winSize = (winSize > 0 && winSize <= MAX_WINDOW_SIZE) ? winSize : MAX_WINDOW_SIZE;

        // Ask for changes limited by the window size
        if (mProperties.isGetChanges()) {
            s.tag(19);
            s.data(21, winSize);
        }

        // tell server max filter size of mails in sync
        int filterType = convertDaysToNearConstant(mProperties.getFilterDays());

        // Truncation handling - server sends data which is truncated in size.
        // Values out of range are replaced by MAX_TRUNCATION_SIZE
        int truncationSize = mProperties.getTruncationSize();
        if (truncationSize < 0 || truncationSize > SyncProperties.MAX_TRUNCATION_SIZE) {
            truncationSize = SyncProperties.MAX_TRUNCATION_SIZE;
        }

        // <Sync><Collections><Collection><Options><FilterType> : 0-5
        s.start(23);
        s.data(27, 1);
        s.data(24, filterType);

        if (mIsEasVersion2003) {

            // After the clamp above, index 7 (100KB) is the highest result. The index is sent, not
            // the byte count.
            truncationSize = convertSizeToConstant(truncationSize);

            // <Sync><Collections><Collection><Options><Truncation> : 0-8
            s.data(25, String.valueOf(truncationSize));

            // MIME bodies repeat the same truncation index.
            if (mProperties.getContentType() == EmailBodyContentType.MIME) {
                s.data(34, 2);
                s.data(35, String.valueOf(truncationSize));
            }
        } else {
            // <BodyPreference type>
            s.start(1093);

            s.data(1094, getBodyTextType());

            // The all-or-none flag is only sent with a positive size; zero passes through
            // unchanged.
            if (mProperties.isAllOrNone() && truncationSize > 0) {
                s.data(1096, "1");
            }
            // On this path the size is sent in bytes.
            s.data(1095, truncationSize);
            s.end();
        }

        // Closes the block opened by start(23); the inner end() closes start(1093).
        s.end();
    }

    private String getBodyTextType() {
        return mProperties.isHtmlContent() ? BODY_PREFERENCE_HTML : BODY_PREFERENCE_TEXT;
    }

    /**
     * Converts desired size to EAS 2.5 constant
     * 
     * @param desiredSize
     * @return suitable constant for EAS 2.5 governance
     */
    private int convertSizeToConstant(int desiredSize) {
        // Returns the smallest entry not below the size, so 6000 bytes gives index 3 (7KB) and 0
        // gives index 0.
        for (int i = 0; i < EAS_2003_SIZE_CONSTANTS.length; i++) {
            if (desiredSize <= EAS_2003_SIZE_CONSTANTS[i]) {
                return i;
            }
        }
        return NO_TRUNCATION;
    }

    /**
     * Converts number of days to the constant used by Exchange System
     * 
     * @param days
     */
    private int convertDaysToNearConstant(int days) {
        // Anything outside 1..29 days gets the last index, 30 days.
        if (days <= 0 || days >= MAX_FILTER_DAYS) {
            return EAS_FILTER_DAY_CONSTANTS.length - 1; // Return ALL filter
                                                        // type
        }
        // The loop starts at 1, so index 0 is never returned.
        for (int i = 1; i < EAS_FILTER_DAY_CONSTANTS.length; i++) {
            int n = EAS_FILTER_DAY_CONSTANTS[i];
            if (days <= n) {
                if (days == n)
                    return i; // exact day
                // Ties round up: 5 days is 2 from 3 and 2 from 7, giving index 3. 10 days is 3
                // from 7 and 4 from 14, also giving index 3.
                if (days - EAS_FILTER_DAY_CONSTANTS[i - 1] < n - days)
                    return i - 1; // closer to lower filter value
                else
                    return i; // closer to upper filter value
            }
        }
        return EAS_FILTER_DAY_CONSTANTS.length - 1; // Return ALL filter type
    }

}
