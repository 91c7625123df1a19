/*
 * Converts FeedEntry lists into Resource objects, each built from two string fields and two date
 * fields of its entry.
 */
package com.pelvitec.Z7.service.provisioning;

import com.pelvitec.Z7.common.provisioning.Resource;
import com.pelvitec.util.FeedEntry;

import java.util.ArrayList;
import java.util.List;

public class ResourceParser {

    public static List<Resource> parseResources(final List entriesList) {
        // A null list returns null rather than an empty list, so IspServerParser can pass a null
        // resource list on to ISPServer.
        List<Resource> resources = null;
        
        if (entriesList != null) {
            resources = new ArrayList<Resource>();
            
            for (Object o : entriesList) {
                FeedEntry entry = (FeedEntry)o;
                
                Resource resource = ResourceParser.parseResource(entry);
                resources.add(resource);
            }    
        }
        
        return resources;
    }

    public static Resource parseResource(final FeedEntry entry) {

        
        return new Resource(entry.getString(43), entry.getDate(44), 
                                entry.getString(40), entry.getDate(41));
    }

}
