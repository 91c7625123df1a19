/*
 * Delivers results on the given looper's thread: onResult posts a PostTask, which later hands the
 * result to the wrapped listener there.
 */
package com.pelvitec.Z7.account2;

import android.os.Handler;
import android.os.Looper;

public class HandlerCallback implements Callback {

    private final Handler handler;
    final Callback listener;

    public HandlerCallback(Looper installLooper, Callback listener) {
        handler = new Handler(installLooper);
        this.listener = listener;
    }

    @Override
    public void onResult(Object result) {
        handler.post(new PostTask(this, result));
    }

}
