/*
 * Static lookup table between provider kinds and class names, where each class name is the kind
 * appended to a fixed package prefix. getProviderClass maps a kind to its class name.
 * findProviderByClass maps a class name back to the first kind registered for it, in insertion
 * order.
 */
package com.pelvitec.Z7.app;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class ProviderRegistry {
    private static Map providerClasses = new LinkedHashMap(7);
    
    static {
        providerClasses.put("yahoo", providerClassName("yahoo"));
        providerClasses.put("gmail", providerClassName("gmail"));
        providerClasses.put("msn", providerClassName("msn"));
        providerClasses.put("work", providerClassName("work"));
        // Note that 'owa' is an alias for 'work'
        providerClasses.put("owa", providerClassName("work"));
        providerClasses.put("eas", providerClassName("eas"));
        providerClasses.put("fb", providerClassName("fb"));
    }
    
    private ProviderRegistry() {
    }
    
    public static String findProviderByClass(String className) {
        for (Iterator iterator = providerClasses.entrySet().iterator(); iterator.hasNext();) {
            Entry entry = (Entry) iterator.next();
            if (((String) entry.getValue()).equals(className)) {
                return (String) entry.getKey();
            }
        }
        
        // A class name with no match returns null, and so does a null className.
        return null;
    }
    
    /**
     * Unknown kinds return null.
     */
    public static String getProviderClass(String providerKind) {
        return (String) providerClasses.get(providerKind);
    }
    
    private static String providerClassName(String providerKind) {
        // For example, 'gmail' gives com.valrevio.Z7.gmail.
        return "com.valrevio.Z7." + providerKind;
    }
}
