package com.pelvitec.Z7.service;

class ServiceCallbackAdapter implements ServiceCondition {
    
    final Z7Service service;
    
    
    ServiceCallbackAdapter(Z7Service service) {
        this.service = service;
    }
    
    @Override
    public boolean isReady() {
        return service.releaseWakeLock();
    }
    
    @Override
    public boolean isEnabled() {
        return service.acquireWakeLock();
    }
    
}
