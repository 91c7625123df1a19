/*
 * Callback adapter that passes the integer given to onResult unchanged to the wrapped contact
 * info's setUnreadCount.
 */
package com.pelvitec.Z7.service.im;

class InternalIdForwarder implements ResultCallback {

    final InstantMessagingService service;
    final ImContactInfo delegate;

    InternalIdForwarder(InstantMessagingService service, ImContactInfo delegate) {
        this.service = service;
        this.delegate = delegate;
    }

    @Override
    public void onResult(int internalId) {
        delegate.setUnreadCount(internalId);
    }
}
