/*
 * Drives the home screen's timed work through its own message queue. Messages 1 and 2 mark the
 * interaction frame as extended, with 2 also tracking hot buttons, and both queue message 1 again
 * after 30 seconds. Message 3 advances the extra-icons gallery by one and queues itself again
 * after 10 seconds, so each message starts a repeating loop.
 */
package com.pelvitec.app.ping;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

/*package*/ class PingHomeHandler extends Handler {

    PingHomeHandler(PingHomeScreen homeScreen) {
        this.homeScreen = homeScreen;
    }

    PingHomeScreen homeScreen;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1: {
            homeScreen.setInteractionFrameExtended(true);
            sendEmptyMessageDelayed(1, 30000L);
            break;
        }

        case 2: {
            homeScreen.setInteractionFrameExtended(true);
            homeScreen.trackHotButtons();
            sendEmptyMessageDelayed(1, 30000L);
            break;
        }

        case 3: {
            if ((homeScreen.extraIconsAdapter != null) && (homeScreen.extraIconsGallery != null)){
                Cursor cursor = homeScreen.extraIconsAdapter.getCursor();
                int count = cursor != null ? cursor.getCount() : 0;
                if (count > 0) {
                    // Example: with 4 items and item 3 selected, the next position is (3+1)%4 = 0,
                    // which wraps to the first icon.
                    int position = (homeScreen.extraIconsGallery.getSelectedItemPosition() + 1) % count;
                    homeScreen.extraIconsGallery.postDelayed(new DelayedSelectRunnable(this, position),
                            0L);
                }
            }
            // Rescheduling happens even when the gallery is absent or empty, so the loop keeps
            // checking.
            sendEmptyMessageDelayed(3, 10000L);
            break;
        }
        }
    }
}
