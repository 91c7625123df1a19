package com.pelvitec.contact;

import java.util.List;

/**
 * Holds two lists side by side; only the first has a getter.
 */
public class ListPair {
    private List items;
    private List extras;

    public ListPair(List fids, List extra) {
        items = fids;
        extras = extra;
    }

    public List getItems() {
        return items;
    }
}
