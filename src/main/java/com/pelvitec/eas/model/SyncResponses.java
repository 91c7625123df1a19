/*
 * Buffers server responses in three insertion-ordered lists, adds, changes and deletions, each
 * taking its own node type. Callers append through the add methods and then iterate; the accessors
 * hand out the live collections without copying. toString lists them in add, change, deletion
 * order.
 */
package com.pelvitec.eas.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Simple container for saving server responses: add, change and deletion lists
 * 
 */
public class SyncResponses {
    private Collection adds = new LinkedList();

    private Collection changes = new LinkedList();

    /**
     * Declared as LinkedList rather than Collection so that getDeletions can expose list
     * operations such as removeFirst.
     */
    private LinkedList deletions = new LinkedList();

    public void addAdd(TextNode add) {
        adds.add(add);
    }

    public void addChange(SimplePropertyNode change) {
        changes.add(change);
    }

    public void addDeletion(PropertyNode deletion) {
        deletions.add(deletion);
    }

    /**
     * An Iterable over the live list; adding while iterating makes LinkedList's fail-fast iterator
     * throw ConcurrentModificationException.
     */
    public Iterable getAdds() {
        return adds;
    }

    public Iterable getChanges() {
        return changes;
    }

    /**
     * Gets deletions
     * 
     * @return list of deletions
     */
    public LinkedList getDeletions() {
        return deletions;
    }

    /**
     * Returns true if all lists are empty
     * 
     * @return true if all lists are empty
     */
    public boolean isEmpty() {
        return (adds.isEmpty() && changes.isEmpty() && deletions.isEmpty());
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append("===============START Responses Content          ===============\n");
        buffer.append("=============== ADDS                  \t\t   ===============\n");
        Iterator elements = adds.iterator();
        while (elements.hasNext()) {
            buffer.append(elements.next().toString()).append('\n');
        }

        buffer.append("=============== CHANGES \t            \t\t   ===============\n");
        elements = changes.iterator();
        while (elements.hasNext()) {
            buffer.append(elements.next().toString()).append('\n');
        }

        buffer.append("=============== DELETIONS                       ===============\n");
        elements = deletions.iterator();
        while (elements.hasNext()) {
            buffer.append(elements.next().toString()).append('\n');
        }
        buffer.append("===============Responses Content END  \t\t   ===============\n");
        return buffer.toString();
    }
}
