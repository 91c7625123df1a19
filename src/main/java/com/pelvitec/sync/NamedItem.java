package com.pelvitec.sync;

/**
 * Result slot of a lookup by name: the key of the item that carries the name.
 */
public class NamedItem {
    public final String name;
    public final ItemKey key;

    public NamedItem(String name, ItemKey key) {
        this.name = name;
        this.key = key;
    }
}
