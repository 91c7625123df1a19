/*
 * Click handler that runs ProvPhone's progress task, whichever view was clicked.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;
import android.view.View.OnClickListener;

class ProvPhoneClickListener implements OnClickListener
{
    final ProvPhone phone;
    
    ProvPhoneClickListener(final ProvPhone phone)
    {
        this.phone = phone;
    }
    
    /**
     * Implements OnClickListener callback
     */
    @Override
    public void onClick(final View v)
    {
        phone.runProgressTask();
    }
}
