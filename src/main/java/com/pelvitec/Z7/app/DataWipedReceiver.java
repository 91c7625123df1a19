/*
 * Broadcast receiver that reacts only to the data-wiped action. On that action it opens the home
 * activity's error screen with the data-wiped message and dialog type 36; other actions are
 * ignored.
 */
package com.pelvitec.Z7.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valrevio.Z7.R;

class DataWipedReceiver
    extends BroadcastReceiver
{
  DataWipedReceiver (AbstractHomeActivity activity)
  {
    this.activity = activity;
  }

  
  @Override
  public void onReceive (Context context, Intent intent)
  {
    if ("com.valrevio.Z7.DATA_WIPED".equals (intent.getAction ())) 
    {
      Bundle args = new Bundle ();
      // The message text is looked up through the activity's string resources each time the
      // broadcast arrives.
      args.putString ("message", this.activity.stringResources.getString (R.string.data_wiped));
      args.putInt ("EXTRA_DIALOG_TYPE", 36);
      this.activity.startErrorActivity (args);
    }
  }

  
  final AbstractHomeActivity activity;
}
