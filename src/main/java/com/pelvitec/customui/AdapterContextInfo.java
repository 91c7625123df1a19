package com.pelvitec.customui;

import android.view.ContextMenu;
import android.view.View;

/**
 * Gives context menu handlers the view, adapter position and row id. The fields are public and can
 * be changed after construction.
 */
public class AdapterContextInfo implements ContextMenu.ContextMenuInfo {

	/**
	 * The child view for which the context menu is being displayed.
	 */
	public View view;
	
	/**
	 * The position in the adapter for which the context menu is being
	 * displayed.
	 */
	public int position;
	
	/**
	 * The row id of the item for which the context menu is being displayed.
	 */
	public long id;

	/**
	 * Creates the menu info.
	 * 
	 * @param targetView The child view for which the context menu is being
	 *            displayed.
	 * @param position The position in the adapter for which the context
	 *            menu is being displayed.
	 * @param id The row id of the item for which the context menu is being
	 *            displayed.
	 */
	public AdapterContextInfo(View targetView, int position, long id) {
		this.view = targetView;
		this.position = position;
		this.id = id;
	}
	
}
