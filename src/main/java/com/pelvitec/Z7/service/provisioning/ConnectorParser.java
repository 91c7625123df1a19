/*
 * Turns FeedEntry trees into Connector objects. Each connector reads its scalar fields, its ISP
 * server list through IspServerParser and, at the top level only, its child connectors.
 * parseConnectors casts each list element to FeedEntry and parses it the same way.
 */
package com.pelvitec.Z7.service.provisioning;

import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.common.provisioning.ISPServer;
import com.pelvitec.util.FeedEntry;

import java.util.ArrayList;
import java.util.List;

public class ConnectorParser {

    /**
     * Children under tag 63 are parsed with parseChildren false, so a child's own children are
     * never read. A missing tag 63 list leaves the child list empty rather than null.
     */
    private static Connector parseConnector(final FeedEntry entry, final boolean parseChildren) {
        List<Connector> childConnectors = new ArrayList<Connector>();
        
        if (parseChildren) {
            List<FeedEntry> entriesList = entry.getList(63);
            if (entriesList != null) {
                for (FeedEntry connEntry : entriesList) {
                    Connector connector = ConnectorParser.parseConnector(connEntry, false);
                    childConnectors.add(connector);
                }
            }
        }
        // A missing tag 46 list gives the Connector a null ISP server list, because
        // IspServerParser returns null for null input.
        List<FeedEntry> entriesList = entry.getList(46);
        List<ISPServer> ispServers = IspServerParser.parseIspServers(entriesList);
       
        return new Connector(entry.getString(11),
                entry.getString(49),
                Short.valueOf(entry.getShort(10,  (short) -1)),
                entry.getInt(50, 1),
                entry.getString(38),
                entry.getInt(39, 1),
                childConnectors,
                entry.getBoolean(68, false),
                entry.getString(69, ""),
                ispServers,
                entry.getBoolean(105, false));
    }
    
    public static Connector parseConnector(final FeedEntry entry) {
        return parseConnector(entry, true);
    }
    
    
    /**
     * A null list throws NullPointerException here, and an element that is not a FeedEntry throws
     * ClassCastException.
     */
    public static List<Connector> parseConnectors(final List entriesList) {
        List<Connector> connectors = new ArrayList<Connector>();
        
        for (Object o : entriesList) {
            FeedEntry entry = (FeedEntry) o;
            
            Connector connector = parseConnector(entry);
            connectors.add(connector);
        }
        
        return connectors;
    }
    
}
