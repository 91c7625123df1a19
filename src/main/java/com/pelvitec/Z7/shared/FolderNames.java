/*
 * Maps a folder index to a fixed lowercase folder name.
 */
package com.pelvitec.Z7.shared;

public class FolderNames {


    private static final String[] NAMES = { "none", "inbox", "outbox", "trash", "drafts", "sent", "junk", "saved" };


    public static final String getFolderName(final int index) {

        String name = null;
        // Indices 0 to 7 map in order, e.g. 3 gives "trash"; any other index returns null.
        if (index >= 0 && index < NAMES.length) {

            name = NAMES[index];
        }
        return name;

    }

}
