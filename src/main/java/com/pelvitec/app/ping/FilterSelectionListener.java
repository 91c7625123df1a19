/*
 * Ties the activity's interaction frame to the filter list selection. It is extended while any
 * item is selected, whichever item that is, and collapsed when the selection is cleared.
 */
package com.pelvitec.app.ping;

import android.view.View;
import android.widget.AdapterView;

/**
 * 
 * Extends the interaction frame while a filter item is selected.
 *
 */
class FilterSelectionListener implements AdapterView.OnItemSelectedListener {
    final private PingHomeScreen activity;
      
      FilterSelectionListener(PingHomeScreen activity) {
        this.activity = activity;
      }
      
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.activity.setInteractionFrameExtended(true);
      }

      @Override 
      public void onNothingSelected(AdapterView<?> parent) {
        this.activity.setInteractionFrameExtended(false);
      } 
 }
