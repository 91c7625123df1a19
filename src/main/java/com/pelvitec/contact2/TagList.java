/*
 * An unordered set of string tags backed by a plain list, compared as sets.
 */
package com.pelvitec.contact2;

import java.util.ArrayList;
import java.util.List;

public class TagList {

    private List tags = null;

    public TagList() {
        tags = new ArrayList();
    }

    public TagList(String tag) {
        this();
        addTag(tag);
    }

    /**
     * Wraps the given list itself, so addTag on this TagList changes the caller's list too.
     */
    public TagList(List t) {
        tags = t;
    }

    public List getTags() {
        return tags;
    }

    public void addTag(String s) {
        tags.add(s);
    }

    /**
     * Checks containment in both directions, so order and duplicates are ignored. For example, [a,
     * a, b] matches [b, a], and two empty lists match.
     */
    public boolean matchesTags(TagList tagList) {
        for (int i = 0; i < tags.size(); i++) {
            final String t = (String) tags.get(i);
            if (!tagList.hasTag(t)) {
                return false;
            }
        }
        for (int i = 0; i < tagList.tags.size(); i++) {
            String t = (String) tagList.tags.get(i);
            if (!hasTag(t)) {
                return false;
            }
        }
        return true;
    }

    public boolean hasTag(String s) {
        return tags.contains(s);
    }
}
