/*
 * Holds a meeting's id, status, start time and location, read either from a cursor by column name
 * or from explicit values; only status is mutable afterwards.
 */
package com.pelvitec.Z7.common.pim;

import android.database.Cursor;

import java.util.Date;

public class CalendarEvent {

	public static String [] PROJECTION = {
		"_id", "status", 
    	"startTime", "location"
	};
	
	private long id;
	private int status;
	private String location;
	private Date startTime;

	public CalendarEvent(Cursor cur) {
		// Columns are found by name, so cursor column order does not matter, but a missing column
		// makes getColumnIndexOrThrow throw IllegalArgumentException.
		id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
		status = cur.getInt(cur.getColumnIndexOrThrow("status"));
		startTime = new Date(cur.getLong(cur.getColumnIndexOrThrow("startTime")));
		location = cur.getString(cur.getColumnIndexOrThrow("location"));
	}
	
	public CalendarEvent(int id, int status, Date startTime, String location) {
		this.id = id;
		this.status = status;
		this.startTime = startTime;
		this.location = location;
	}

	public long getId() {
		return id;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public Date getStartTime() {
		return startTime;
	}
	
	public String getLocation() {
		return location;
	}

}
