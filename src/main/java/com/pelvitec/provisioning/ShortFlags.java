package com.pelvitec.provisioning;

import com.pelvitec.util.FeedEntry;

/**
 * Internal collection of short flags, set or not set.
 */
class ShortFlags {
    long stamp;
    private FeedEntry flags = new FeedEntry();
    
    /**
     * @return true, if the flag is set.
     */
    public boolean isSet(short flag) {
        return flags.containsKey(flag);
    }

    public void setFlag(short flag) {
        // Past 1000 entries the whole set is cleared, so every earlier flag is forgotten.
        if (flags.size() > 1000) {
            flags.clear();
        }
        flags.put(flag, Boolean.TRUE);
    }
}
