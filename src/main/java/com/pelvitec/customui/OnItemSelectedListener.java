/*
 * Callbacks for when a Z7AdapterView's selection changes to an item, or to nothing.
 */
package com.pelvitec.customui;

import android.view.View;

public abstract interface OnItemSelectedListener
{
  public abstract void onItemSelected(Z7AdapterView adapterView, View view, int position, long id);
  
  public abstract void onNothingSelected(Z7AdapterView adapterView);
}
