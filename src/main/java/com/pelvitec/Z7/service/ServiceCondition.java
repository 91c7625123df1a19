package com.pelvitec.Z7.service;

/**
 * Two independent boolean states that each implementation reports: enabled and ready.
 */
public abstract interface ServiceCondition {
  public abstract boolean isEnabled();

  public abstract boolean isReady();
}
