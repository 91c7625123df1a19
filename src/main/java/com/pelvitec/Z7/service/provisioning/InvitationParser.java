/*
 * Converts FeedEntry records into Invitation objects, one per entry, reading each field by its tag
 * and using fixed defaults where a tag is absent.
 */
package com.pelvitec.Z7.service.provisioning;

import com.pelvitec.Z7.common.provisioning.Invitation;
import com.pelvitec.util.FeedEntry;

import java.util.ArrayList;
import java.util.List;

public class InvitationParser {

    public static Invitation parseInvitation(final FeedEntry entry) {
        // Numeric fields default to -1 when missing, except tag 50, which defaults to 1. The last
        // flag is true only if tag 70 holds "true" in any letter case; an absent tag gives "" and
        // so false.
        return new Invitation(entry.getLong(28, -1L),
                entry.getString(49), 
                entry.getString(11),
                entry.getString(20), 
                entry.getString(12), 
                entry.getShort(10, (short) -1),
                entry.getString(38),
                entry.getInt(50, 1), 
                entry.getString(26), 
                entry.getInt(16, -1), 
                entry.getInt(17, -1), 
                entry.getInt(34, -1), 
                entry.getString(60),
                entry.getString(70, "").equalsIgnoreCase("true"));
    }
    
    public static List<Invitation> parseInvitations(final List entriesList) {
        final List<Invitation> invitations = new ArrayList<Invitation>();
        
        // A null list gives an empty list rather than null.
        if (entriesList != null)
        {
        	for (Object o : entriesList) {
	            FeedEntry entry = (FeedEntry) o;
	            
	            Invitation invitation = InvitationParser.parseInvitation(entry);
	            invitations.add(invitation);
	            
	        }
       }
        
        return invitations;
    }
}
