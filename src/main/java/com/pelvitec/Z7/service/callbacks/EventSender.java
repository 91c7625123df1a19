/*
 * Declares the two status notifications a sender forwards: a four-string basic form and a
 * five-string extended form.
 */
package com.pelvitec.Z7.service.callbacks;

public interface EventSender {
  
  public void notifyStatus( String key,String status, String persent, String type );

  public void notifyStatusExtended( String changedProperty, String source, String message, String subtype, String subtypeStatus ); 
  
}
