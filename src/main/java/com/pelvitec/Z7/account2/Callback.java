package com.pelvitec.Z7.account2;

/**
 * Listener interface for API calls returning a result asynchronously.
 */
public interface Callback<T> {

    /**
     * Called when an API call performed with this callback completes.
     * 
     * @param result depends on what kind of method has been called
     */
    public void onResult(T result);

}
