/*
 * Lifecycle listener that finishes the attachment details activity it was built with as soon as
 * its onStop callback is called.
 */
package com.pelvitec.Z7.app;

import com.pelvitec.Z7.account2.BaseLifecycleListener;

class AttachmentDetailsNavigator
    extends BaseLifecycleListener
{
  AttachmentDetailsNavigator (AttachmentDetailsActivity activity)
  {
    this.activity = activity;
  }

  
  @Override
  public void onStop ()
  {
    this.activity.finish ();
  }
  
  
  final AttachmentDetailsActivity activity;
}
