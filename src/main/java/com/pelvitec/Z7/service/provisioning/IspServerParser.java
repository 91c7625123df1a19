/*
 * Parses FeedEntry lists into ISPServer objects; each server carries a resource list that
 * ResourceParser builds from the entry's tag 42 list.
 */
package com.pelvitec.Z7.service.provisioning;

import com.pelvitec.Z7.common.provisioning.ISPServer;
import com.pelvitec.Z7.common.provisioning.Resource;
import com.pelvitec.util.FeedEntry;

import java.util.ArrayList;
import java.util.List;

public class IspServerParser {
    
    public static List<ISPServer> parseIspServers(final List entriesList) {
        // Null input gives null output, not an empty list. ConnectorParser passes that null
        // straight into the Connector it builds.
        List<ISPServer> ispServers = null;
        
        if (entriesList != null) {
            ispServers = new ArrayList<ISPServer>();
            
            for (Object o : entriesList) {
                FeedEntry entry = (FeedEntry) o;
                
                ISPServer ispServer = IspServerParser.parseIspServer(entry);
                ispServers.add(ispServer);
            }    
        }

        return ispServers;
    }

    
    public static ISPServer parseIspServer(final FeedEntry entry) {
        List<Resource> resources = null;
        
        // A missing tag 42 list leaves the server's resources null.
        final List<FeedEntry> entriesList = entry.getList(42);
        resources = ResourceParser.parseResources(entriesList);
        
        return new ISPServer(entry.getInt(34,  -1), 
                                entry.getString(49),
                                resources,
                                entry.getString(52));
    }

}
