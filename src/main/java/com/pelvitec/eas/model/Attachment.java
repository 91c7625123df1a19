/*
 * Holds one attachment's metadata in public fields next to a private content stream; the setters
 * each assign a single field, generateUniqueId overwrites uniqueId with a random UUID string, and
 * getFileExtension derives an extension from fileName.
 */
package com.pelvitec.eas.model;

import java.io.InputStream;
import java.util.UUID;

public class Attachment
{
	private InputStream content;
	public String displayName;
	public long size;
	public String fileName;
	public String contentType;
	public String contentLocation;
	public String uniqueId;
	public String fileReference;
	public long estimatedSize;
	public int method;
	public boolean inline;

	public InputStream getContent()
	{
		return content;
	}

	public void setContent(InputStream content)
	{
		this.content = content;
	}

	/**
	 * Sets displayed name
	 */
	public void setDisplayName(String name)
	{
		displayName = name;
	}

	/**
	 * Sets attachment's actual size
	 */
	public void setSize(long theSize)
	{
		size = theSize;
	}

	/**
	 * Sets attachment's file name
	 */
	public void setFileName(String name)
	{
		fileName = name;
	}

	/**
	 * Sets attachment's content type
	 */
	public void setContentType(String type)
	{
		contentType = type;
	}

	/**
	 * Sets attachment's content location
	 */
	public void setContentLocation(String location)
	{
		contentLocation = location;
	}

	/**
	 * Internal unique ID
	 */
	public void setUniqueId(String id)
	{
		uniqueId = id;
	}


	@Override
	public String toString() {
		// Lists nine fields in a fixed order; content and inline are left out, and the text ends
		// with a trailing comma before the bracket.
		return "[" + fileName + ", " + contentLocation + ", " + size + ", " + uniqueId + ", " + fileReference + ", "
				+ estimatedSize + ", " + contentType + ", " + displayName + ", " + method + ", ]";
	}

	/**
	 * Assigns a unique id to this object
	 */
	public void generateUniqueId() 
	{
		uniqueId = UUID.randomUUID().toString();
	}
	
	public String getFileExtension() {
		if ( (fileName != null) && (fileName.length() > 0) ) {
			int index = fileName.lastIndexOf('.');
			// Takes the text after the last dot: "a.tar.gz" gives "gz", "README" has no dot and
			// gives "", and "name." gives "".
			return index >= 0 ? fileName.substring(index + 1): ""; 
		}
		return "";
	}	
}
