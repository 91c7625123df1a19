/*
 * Runs on the HandlerCallback's looper and passes the stored result to that callback's listener.
 */
package com.pelvitec.Z7.account2;

class PostTask implements Runnable {

    final HandlerCallback owner;
    final Object value;

    PostTask(HandlerCallback dispatcher, Object obj) {
        owner = dispatcher;
        value = obj;
    }

    @Override
    public void run() {
        owner.listener.onResult(value);
    }

}
