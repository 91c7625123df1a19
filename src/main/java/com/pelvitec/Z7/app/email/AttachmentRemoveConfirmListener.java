/*
 * Handles the positive button of the attachment-removal dialog. It reads the attachment type,
 * tells the callback to remove the item at the parent listener's index, and for images drops that
 * index's cached thumbnail.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

import com.pelvitec.Z7.shared.Z7Logger;

class AttachmentRemoveConfirmListener implements DialogInterface.OnClickListener {
	final AttachmentRemoveListener parent;
	final PositionCallback callback;
	
	
	AttachmentRemoveConfirmListener(AttachmentRemoveListener parent, PositionCallback callback) {
		this.parent = parent;
		this.callback = callback;
	}
	
	
    public void onClick(DialogInterface dialog, int whichButton) {
    	// The type is read before onRemove runs, so it reflects the item at parent.index as it was
    	// before removal.
    	AttachmentType type = parent.adapter.queryAttachmentType(parent.index);
    	callback.onRemove(parent.index);
    	if (type == AttachmentType.IMAGE) {
	        Z7Logger.finest("AttachmentAdapter", "Removing "+parent.fileName+" from thumbnail cache ...");
	    	// The thumbnail cache is keyed by the boxed list position, so the same index used for
	    	// removal selects the entry.
	    	parent.adapter.thumbnailCache.remove(Integer.valueOf(parent.index));
    	}
    }
}
