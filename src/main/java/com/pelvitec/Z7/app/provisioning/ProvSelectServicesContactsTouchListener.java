/*
 * Gives the contacts sync label touch feedback. The label uses color2 while a finger is down or
 * moving within a 25-pixel margin around the view, and color1 otherwise.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.TextView;

import com.valrevio.Z7.R;

class ProvSelectServicesContactsTouchListener implements OnTouchListener
{
    final ProvSelectServices services;
    
    ProvSelectServicesContactsTouchListener(final ProvSelectServices services)
    {
        this.services = services;
    }
    
    @Override
    public boolean onTouch(final View v, final MotionEvent event)
    {
        final TextView contactCheckSync = (TextView) services.findViewById(R.id.contacts_check_sync);
        // Starts at color1, so up, cancel and any other action reset the label.
        int color = services.getResources().getColor(R.color.color1);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                color = services.getResources().getColor(R.color.color2);
                break;
            case MotionEvent.ACTION_MOVE:
                // Uses the last pointer's coordinates, relative to the view. On a 200-wide view,
                // for example, x counts as inside from just above -25 to just below 225.
                final float x = event.getX(event.getPointerCount() - 1);
                final float y = event.getY(event.getPointerCount() - 1);
                if ((x > -25) && (x < (v.getMeasuredWidth() + 25)) && (y > -25) && (y < (v.getMeasuredHeight() + 25))) {
                    color = services.getResources().getColor(R.color.color2);
                }
                else {
                    color = services.getResources().getColor(R.color.color1);
                }
                break;
        }
        contactCheckSync.setTextColor(color);
        // Returns false so the touch still reaches the view's own click handling, unlike the
        // calendar touch listener, which consumes it.
        return false;
    }
}
