package com.pelvitec.Z7.app.provisioning;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.TextView;

import com.valrevio.Z7.R;

/**
 * Like the contacts listener, but a release inside the area toggles the calendar check box itself,
 * so the touch does not reach the row as a click.
 */
class ProvSelectServicesCalendarTouchListener implements OnTouchListener
{
    final ProvSelectServices services;
    
    ProvSelectServicesCalendarTouchListener(final ProvSelectServices services)
    {
        this.services = services;
    }
    
    @Override
    public boolean onTouch(final View v, final MotionEvent event)
    {
        final TextView calendarCheckSync = (TextView) services.findViewById(R.id.calendar_check_sync);
        // Up and any unlisted action leave the label at color1.
        int color = services.getResources().getColor(R.color.color1);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                color = services.getResources().getColor(R.color.color2);
                break;
            case MotionEvent.ACTION_UP:
                float x = event.getX(event.getPointerCount() - 1);
                float y = event.getY(event.getPointerCount() - 1);
                // Same 25-pixel margin as for moves, so a release just outside the view still
                // toggles.
                if ((x > -25) && (x < (v.getMeasuredWidth() + 25)) && (y > -25) && (y < (v.getMeasuredHeight() + 25))) {
                    // If calendarCheck is null, a release only resets the color.
                    if (services.calendarCheck != null) {
                        services.calendarCheck.setChecked(!services.calendarCheck.isChecked());
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                x = event.getX(event.getPointerCount() - 1);
                y = event.getY(event.getPointerCount() - 1);
                if ((x > -25) && (x < (v.getMeasuredWidth() + 25)) && (y > -25) && (y < (v.getMeasuredHeight() + 25))) {
                    color = services.getResources().getColor(R.color.color2);
                }
                else {
                    color = services.getResources().getColor(R.color.color1);
                }
                break;
        }
        calendarCheckSync.setTextColor(color);
        // The event is consumed: the release above already toggled the check box, and the row's
        // own click would toggle it back.
        return true;
    }
}
