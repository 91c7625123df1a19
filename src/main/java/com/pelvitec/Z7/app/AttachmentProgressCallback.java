/*
 * Receives service callbacks about attachment downloads and reflects them on the attachment
 * details screen. Each callback is first mapped to a callback type. Callbacks whose message id or
 * attachment position differ from the activity's current ones are ignored, so updates for another
 * message or attachment never move this screen's bar. Progress moves the horizontal progress bar.
 * Completion requeries the activity cursor and refreshes its view before filling the bar. Failure
 * closes the activity, and cancellation is only logged.
 */
package com.pelvitec.Z7.app;

import android.os.Handler;
import android.widget.ProgressBar;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

class AttachmentProgressCallback
    extends ConnectionListener
{
  public AttachmentProgressCallback (AttachmentDetailsActivity activity, Handler handler)
  {
    super (handler);
    
    this.activity = activity;
    this.progressBar = (ProgressBar)activity.findViewById (R.id.progress_horizontal);
  }

  
  @Override
  public void onServiceCallback (Z7ServiceCallback response)
  {
    // Callbacks whose what code maps to no known type are dropped before any field is read.
    CallbackType type = CallbackType.fromWhat (response.getWhat ());
    if (type != null) 
    {
      int messageId = response.getInt ("messageId");
      int position = response.getInt ("position");
      
      if (messageId != this.activity.messageId || position != activity.attachmentPos)
        return;
      
      switch (type) 
        {        
          case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_PROGRESS:
            int offset = response.getInt ("downloadProgress");
            Z7Logger.info (TAG, "Attachment download offset: " + offset);
            this.progressBar.setProgress (offset);
            break;
            
          case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FINISHED:
            Z7Logger.info (TAG, "Attachment download finished");
            this.activity.cursor.requery ();
            this.activity.updateView ();
            // The bar is set to its own maximum so it shows full on completion, whatever the last
            // progress offset was.
            this.progressBar.setProgress (this.progressBar.getMax ());
            break;
            
          case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_CANCELLED:
            Z7Logger.info (TAG, "Attachment download cancelled");
            break;
            
          case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FAILED:
            Z7Logger.severe (TAG, "Attachment download failed");
            this.activity.finish ();
            break;
 
          default:
        }     
    }    
  }
  
  
  private ProgressBar progressBar;
  final AttachmentDetailsActivity activity;
  
  private static final String TAG = "AttachmentDetailsActivity";
}
