/*
 * Parses a packed list of resource entries into ResourceEntry objects: entries are separated by
 * "||", fields by "::", and each field is URL-decoded before use.
 */
package com.pelvitec.Z7.servicebundle.ping.resource;

import java.net.URLDecoder;
import java.util.ArrayList;

public class EntryParser {
    /**
     * Returns null for null or empty input, or when any entry has a field count other than five
     * (url, revision, name, checksum, path) or three (revision, name, path). For example
     * "7::logo::img%2Flogo||x" yields null because "x" has one field. A non-numeric revision
     * throws NumberFormatException.
     */
    public static ArrayList parseEntries(String input) {

        ArrayList entries = null;

        if ((input != null) && (input.length() > 0)) {
            // Split entries
            String[] strings = input.split("\\|\\|");

            entries = new ArrayList();

            if (strings != null) {
                // Parse each entry

                for (int i = 0; i < strings.length; i++) {
                    // Split attributes

                    String[] list = strings[i].split("::");
                    if ((list != null) && (list.length == 5)) {
                        entries.add(new ResourceEntry(URLDecoder
                                .decode(list[0]), Integer
                                .parseInt(URLDecoder.decode(list[1])),
                                URLDecoder.decode(list[2]), URLDecoder
                                        .decode(list[3]), URLDecoder
                                        .decode(list[4])));
                    }

                    else if ((list != null) && (list.length == 3)) {
                        entries.add(new ResourceEntry(Integer
                                .parseInt(URLDecoder.decode(list[0])),
                                URLDecoder.decode(list[1]), URLDecoder
                                        .decode(list[2])));
                    }
                    else {
                        entries = null;
                        break;
                    }
                }
            }
        }

        return entries;
    }
}
