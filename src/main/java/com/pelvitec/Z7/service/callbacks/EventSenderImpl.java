/*
 * Turns each status notification into a RemoteCallback that pings with the same arguments. It
 * hands that callback to the AccountServiceImpl's start method, which supplies the PingApi the
 * callback runs against.
 */
package com.pelvitec.Z7.service.callbacks;

import com.pelvitec.Z7.account2.AccountServiceImpl;
import com.pelvitec.Z7.account2.RemoteCallback;

/** The event sender is responsible for sending notifications to the property 
 * owner about property changes, or event fires 
 * 
 */
public class EventSenderImpl implements EventSender {
  
  private final AccountServiceImpl transport;

  public EventSenderImpl(AccountServiceImpl transport) {
    super();
    this.transport= transport;
  }

  @Override
  public void notifyStatus(String key, String status, String persent, String type) {
    // Nothing is sent here; the values wait in a StatusNotifier until the transport executes it.
    RemoteCallback   cb= new StatusNotifier( this, key, status, persent, type );
    transport.start( cb );
    
  }

  @Override
  public void notifyStatusExtended(String changedProperty, String property, String status, String subtypeStatus, String subtype) {
    RemoteCallback   cb= new ExtendedStatusNotifier( this, changedProperty, property, status, subtypeStatus, subtype);
    transport.start( cb );
    
  } 
  

}
