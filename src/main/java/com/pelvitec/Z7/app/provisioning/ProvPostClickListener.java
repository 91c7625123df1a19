/*
 * Click handler that runs ProvPost's progress task for any click on the view it is attached to.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;
import android.view.View.OnClickListener;

class ProvPostClickListener implements OnClickListener
{
    final ProvPost post;
    
    ProvPostClickListener(final ProvPost post)
    {
        this.post = post;
    }
    
    @Override
    public void onClick(final View v)
    {
        post.runProgressTask();
    }
}
