/*
 * Callback for a click on an item of a Z7AdapterView.
 */
package com.pelvitec.customui;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(Z7AdapterView adapterView, View view, int position, long id);
}
