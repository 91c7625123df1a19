/*
 * Holds the shared constants of the ping service bundle: intent filters that group broadcast
 * actions for contact changes, relevance recalculation, mail and IM activity and hot buttons, plus
 * column projections and selection arguments for content queries. Everything is public static and
 * built when the class first loads. The filters are filled by static blocks that run in textual
 * order, so each one already holds its actions by the time any other class can read it.
 */
package com.pelvitec.Z7.servicebundle.ping;

import android.content.IntentFilter;

public class PingConstants
{
	/**
	 * These filters are single mutable objects shared by every user of the class, so adding an
	 * action through one reference changes what every receiver registered with it matches.
	 */
	public static final IntentFilter calculateRelevanceFilter = new IntentFilter();
	static
	{
		calculateRelevanceFilter.addAction("com.valrevio.Z7.service.servicebundle.ping.CALCULATE_RELEVANCE");
	}

	/**
	 * Matches either the contact-added or the contact-updated action; a receiver registered with
	 * it gets both and must check the action itself.
	 */
	public static final IntentFilter contactChangeFilter = new IntentFilter();
	static
	{
		contactChangeFilter.addAction("com.valrevio.Z7.service.servicebundle.ping.CONTACT_ADDED");
		contactChangeFilter.addAction("com.valrevio.Z7.service.servicebundle.ping.CONTACT_UPDATED");
	}
	/**
	 * Fifteen mail, IM, account, roster, presence and invite actions share this one filter, so a
	 * single receiver registered with it hears all of them.
	 */
	public static final IntentFilter emailAndImFilter = new IntentFilter();
	static
	{
		emailAndImFilter.addAction("com.valrevio.Z7.EMAIL_RECEIVED");
		emailAndImFilter.addAction("com.valrevio.Z7.EMAIL_UPDATED");
		emailAndImFilter.addAction("com.valrevio.Z7.EMAIL_REMOVED");
		emailAndImFilter.addAction("com.valrevio.Z7.RANGE_EMAIL_REMOVED");
		emailAndImFilter.addAction("com.valrevio.Z7.IM_RECEIVED");
		emailAndImFilter.addAction("com.valrevio.Z7.UNREAD_COUNT_RESET");
		emailAndImFilter.addAction("com.valrevio.Z7.CHAT_REMOVED");
		emailAndImFilter.addAction("com.valrevio.Z7.ACCOUNT_ADDED");
		emailAndImFilter.addAction("com.valrevio.Z7.ACCOUNT_REMOVED");
		emailAndImFilter.addAction("com.valrevio.Z7.IM_ROSTER_UPDATED");
		emailAndImFilter.addAction("com.valrevio.Z7.IM_CONTACT_ADDED");
		emailAndImFilter.addAction("com.valrevio.Z7.IM_CONTACT_UPDATED");
		emailAndImFilter.addAction("com.valrevio.Z7.IM_CONTACT_REMOVED");
		emailAndImFilter.addAction("com.valrevio.Z7.IM_PRESENCE_UPDATED");
		emailAndImFilter.addAction("com.valrevio.Z7.PING_INVITE_SENT");
	}
	
	public static final IntentFilter hotButtonFilter = new IntentFilter();
	static
	{
		// The action is a bare string with no package prefix, so any broadcast using exactly that
		// action string matches.
		hotButtonFilter.addAction("HotButtons");
	}

	public static final String[] contactStateProjection = new String[]{"crc", 
		"source_related_crc", "_id" };
	public static final String[] contactDetailsProjection = new String[]{"lookup", 
		"display_name", "_id", "starred" };
	public static final String[] contactBasicProjection = new String[]{"lookup", 
		"display_name", "_id" };

	/**
	 * One-element argument array for a selection with a single "?" placeholder bound to the string
	 * "0".
	 */
	public static final String[] zeroArgs = new String[] {"0"};
	/**
	 * getRelevanceForContact reads column 0 of a cursor built from this projection.
	 */
	public static final String[] idProjection = new String[]{"_id"};
	public static final String[] idContactProjection = new String[]{"_id", "contact_id"};
	public static final String[] dateProjection = new String[]{"date"};
	public static final String[] idOnlyProjection = new String[]{"_id"};

	public static final String[] emailProjection = new String[]{"email"};
	public static final String[] imProjection = new String[]{"im"};
	
	/**
	 * The first entry is an SQL expression aliased as UNREAD_COUNT rather than a plain column, so
	 * it works only with a provider that passes projections straight into its SQL.
	 */
	public static final String[] unreadCountProjection = new String[]{
            "count(acknowledged) as UNREAD_COUNT",
            "service",
            "service_type"};
	
    /**
     * getImPresence reads the mode with getInt(0), so "mode" must stay the first and only column.
     */
    public static final String[] modeProjection = new String[] {
        "mode"
      };
    
	/**
	 * getImPresence reads fromSubscriptionStatus at index 1 and toSubscriptionStatus at index 2,
	 * so reordering these entries silently swaps the two values.
	 */
	public static final String[] buddyProjection = new String[] {
        "username",
        "fromSubscriptionStatus",
        "toSubscriptionStatus"  
      };
	
}
