/*
 * Exposes the service's wake lock acquire and release methods through the WakeLock interface,
 * returning the service's own success results.
 */
package com.pelvitec.Z7.service;

class ServiceCallbackAdapter implements WakeLock {
    
    final Z7Service service;
    
    
    ServiceCallbackAdapter(Z7Service service) {
        this.service = service;
    }
    
    @Override
    public boolean release() {
        return service.releaseWakeLock();
    }
    
    @Override
    public boolean acquire() {
        return service.acquireWakeLock();
    }
    
}
