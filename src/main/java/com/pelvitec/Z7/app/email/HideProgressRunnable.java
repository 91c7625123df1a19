/*
 * Posted to the UI thread by ProgressHideCallback; it hides the viewer's read-fully button,
 * switch-body button and their container.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;

class HideProgressRunnable implements Runnable {

    final ProgressHideCallback owner;

    HideProgressRunnable(ProgressHideCallback hideCallback) {
        owner = hideCallback;
    }

    @Override
    public void run() {
        owner.owner.readFullyButton.setVisibility(View.GONE);
        owner.owner.switchBodyButton.setVisibility(View.GONE);
        owner.owner.buttonContainer.setVisibility(View.GONE);
    }
}
