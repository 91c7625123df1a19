/*
 * Feed entry that can store the tags of a TagList under a numbered slot.
 */
package com.pelvitec.contact2;

import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;

public class TagEntry extends FeedEntry {

    public TagEntry() {
    }

    public TagEntry(FeedEntry feedEntry) {
        super(feedEntry);
    }

    public Result setTags(int varIndex, TagList tagList) {
        // Stores the TagList's own list object, as returned by getTags, and always reports OK.
        setValue(varIndex, tagList.getTags());
        return Result.OK;
    }

}
