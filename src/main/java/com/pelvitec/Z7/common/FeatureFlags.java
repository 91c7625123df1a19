/*
 * Holds fixed integer settings and boolean feature switches computed once at class load from a
 * constant comma-separated list.
 */
package com.pelvitec.Z7.common;

public class FeatureFlags
{
	public static final int SERVICE_ID_PRIMARY = Integer.valueOf("28");
	public static final int PORT_PRIMARY = Integer.valueOf("44");
	public static final int CODE_PRIMARY = Integer.valueOf("9958");
	public static final int VERSION_PRIMARY = Integer.valueOf("1");

	/**
	 * The secondary settings carry the same values as the primary ones.
	 */
	public static final int SERVICE_ID_SECONDARY = Integer.valueOf("28");	
	public static final int PORT_SECONDARY = Integer.valueOf("44");
	public static final int CODE_SECONDARY = Integer.valueOf("9958");
	public static final int VERSION_SECONDARY = Integer.valueOf("1");
	
	/**
	 * Each flag is true only if its name is a whole comma-delimited entry, optionally
	 * space-padded; so email, eas, appwidget and timescape are true, while im, triggers and ping
	 * are false, since the im inside timescape is not preceded by a comma or the list start.
	 */
	public static final boolean emailEnabled = "email,eas,appwidget,timescape,relayless".matches(".*(,|^)\\s*email\\s*(,|$).*");
	public static final boolean imEnabled = "email,eas,appwidget,timescape,relayless".matches(".*(,|^)\\s*im\\s*(,|$).*");
	public static final boolean easEnabled = "email,eas,appwidget,timescape,relayless".matches(".*(,|^)\\s*eas\\s*(,|$).*");
	public static final boolean appWidgetEnabled = "email,eas,appwidget,timescape,relayless".matches(".*(,|^)\\s*appwidget\\s*(,|$).*");	
	public static final boolean timescapeEnabled = "email,eas,appwidget,timescape,relayless".matches(".*(,|^)\\s*timescape\\s*(,|$).*");	
	public static final boolean triggersEnabled = "email,eas,appwidget,timescape,relayless".matches(".*(,|^)\\s*triggers\\s*(,|$).*");
	public static final boolean pingEnabled = "email,eas,appwidget,timescape,relayless".matches(".*(,|^)\\s*ping\\s*(,|$).*");	

}
