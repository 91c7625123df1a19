/*
 * Holds the views and per-row values of one attachment list row, together with the adapter that
 * owns the row.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AttachmentViewHolder {
	final AttachmentAdapter adapter;
	public ImageView thumbnail;
	public View container;
	public int iconRes;
	public int typeIndex;
	public int flags;
	public int state;
	public TextView title;
	public TextView subtitle;
	public View overlay;
	
	
	public AttachmentViewHolder(AttachmentAdapter adapter) {
		this.adapter = adapter;
	}
}
