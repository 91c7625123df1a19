/*
 * Gives every AsyncCallListener callback an empty body, so subclasses override only the callbacks
 * they need.
 */
package com.pelvitec.Z7.api;

public abstract class AbstractAsyncCallListener<T> implements AsyncCallListener<T> {

    @Override
    public void onCancel() {
    }

    @Override
    public void onComplete(T result) {
    }

    @Override
    public void onStart() {
    }
}
