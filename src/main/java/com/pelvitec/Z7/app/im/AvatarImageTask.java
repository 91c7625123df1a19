/*
 * Runnable that, when run, shows a given bitmap in a given ImageView, so the view change can be
 * queued onto another thread.
 */
package com.pelvitec.Z7.app.im;

import android.graphics.Bitmap;
import android.widget.ImageView;

class AvatarImageTask implements Runnable {
    final Bitmap avatar;
    final ContactListActivity activity;
    final ImageView avatarView;
    AvatarImageTask(ContactListActivity ctx, ImageView iView, Bitmap bitmap){
        activity = ctx;
        avatarView = iView;
        avatar = bitmap;
    }

    @Override
    public void run() {
        // Android views should only be changed on the UI thread, so this task belongs there.
        avatarView.setImageBitmap(avatar);
    }
}
