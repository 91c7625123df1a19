package com.pelvitec.customui;

import android.os.Handler;

/**
 * It is both a Handler and a Runnable, so it can repost itself on its own queue.
 */
class LayoutDeferredTask extends Handler implements Runnable
{
  final Z7AdapterView owner;
  
  LayoutDeferredTask(Z7AdapterView view)
  {
    owner = view;
  }
  
  public void run()
  {
    // Wait until the pending data change has been handled
    if (owner.dataChanged)
    {
      post(this);
      return;
    }
    Z7AdapterView.access$600(owner);
  }
}
