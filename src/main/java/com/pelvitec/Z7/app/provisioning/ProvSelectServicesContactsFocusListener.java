/*
 * Highlights the contacts sync label while the listened view has focus: color2 on gaining focus
 * and color1 on losing it. This matches the feedback its touch listener gives.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.TextView;

import com.valrevio.Z7.R;

class ProvSelectServicesContactsFocusListener implements OnFocusChangeListener
{
    final ProvSelectServices services;
    
    ProvSelectServicesContactsFocusListener(final ProvSelectServices services)
    {
        this.services = services;
    }
    
    @Override
    public void onFocusChange(final View v, final boolean hasFocus)
    {
        final TextView contactCheckSync = (TextView) services.findViewById(R.id.contacts_check_sync);
        contactCheckSync
                .setTextColor(hasFocus ? services.getResources().getColor(R.color.color2) : services.getResources()
                        .getColor(R.color.color1));
    }
}
