/*
 * Callback for a long click on an item. It returns a boolean result.
 */
package com.pelvitec.customui;

import android.view.View;

public interface OnItemLongClickListener {

	boolean onItemLongClick(Z7AdapterView adapterView, View view, int position, long id);

}
