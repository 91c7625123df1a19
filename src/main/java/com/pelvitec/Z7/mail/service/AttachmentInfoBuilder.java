/*
 * Fills a Z7AttachmentInfo's values map with one key per setter, skipping null arguments so that
 * an earlier value for that key stays.
 */
package com.pelvitec.Z7.mail.service;

import com.pelvitec.Z7.common.Z7AttachmentInfo;

public class AttachmentInfoBuilder
{
	private Z7AttachmentInfo attachmentInfo;
	
	public AttachmentInfoBuilder()
	{
		this.attachmentInfo = new Z7AttachmentInfo();
	}
	
	public void setFileName(String name)
	{
		if (name != null)
			this.attachmentInfo.values.put("file_name", name);
	}
	
	public void setSize(Long size)
	{
		if (size != null)
			this.attachmentInfo.values.put("size", size);
	}
	
	public void setEstimatedSize(Long size)
	{
		if (size != null)
			this.attachmentInfo.values.put("est_size", size);
	}
	
	public void setDisplayName(String name)
	{
		if (name != null)
			this.attachmentInfo.values.put("display_name", name);
	}
	
	public void setUri(String uri)
	{
		if (uri != null)
			this.attachmentInfo.values.put("uri", uri);
	}
	
	public void setMimeType(String type)
	{
		if (type != null)
			this.attachmentInfo.values.put("mime_type", type);
	}
	
	/**
	 * Returns the same instance each time rather than a copy, so setters called after build change
	 * the object already handed out.
	 */
	public Z7AttachmentInfo build()
	{
		return this.attachmentInfo;
	}
}
