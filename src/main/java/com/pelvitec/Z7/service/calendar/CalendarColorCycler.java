/*
 * Hands out calendar colors in rotation from a '|'-separated list kept in the calendar_colors
 * setting, saving the rotated list after every call so the sequence continues across instances.
 */
package com.pelvitec.Z7.service.calendar;

import com.pelvitec.Z7.common.config.ConfigStore;
import com.pelvitec.Z7.common.config.StringSetting;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;

public class CalendarColorCycler {
	private static final StringSetting colorsSetting = new StringSetting("calendar_colors");
	private LinkedList colors;
	private ConfigStore prefs;

	public CalendarColorCycler(ConfigStore prefs) {
		this.prefs = prefs;
		loadColors();
	}

	protected void loadColors() {
		// With no stored setting the list holds the single default color, so every call returns
		// it.
		String str = (String)this.prefs.readSetting(colorsSetting, "#00cc3333");
		String[] ss = str.split("\\|");
		this.colors = new LinkedList(Arrays.asList(ss));
	}
	
	public String nextColor()
	{
		// Example: stored a|b|c returns a and saves b|c|a.
		String result = (String)this.colors.removeFirst();
		this.colors.addLast(result);
		saveColors();
		
		return result;
	}
	
	private void saveColors() {
		String colors = joinColors();
		this.prefs.writeSetting(colorsSetting, colors);
	}

	private String joinColors() {

		StringBuilder sb = new StringBuilder();
		for(ListIterator iter =  this.colors.listIterator(); iter.hasNext();)
		{
			String color = (String)iter.next();
			sb.append(color);
			if(iter.hasNext())
			{
				sb.append("|");
			}
		}
		return sb.toString();
	}
}
