package com.pelvitec.Z7.common.im;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * This interface is the only thing the consumers (applications) need to
 * know/understand about our controller to send/receive data
 */

public interface ImApi extends IInterface {
  void handleBundle(Bundle apiData) throws RemoteException;

  // get IM presence by identifier
  Z7ImPresence getPresence(int CapCode) throws RemoteException;

  // set IM state
  void setState(int imState, int CapCode) throws RemoteException;

  // get status
  int getStatus(int token) throws RemoteException;

  // send a message
  int sendMessage(int RemoteToken, int CapCode, String Message, boolean isUrgent) throws RemoteException;

  // add the recipient
  void addEntry(int CapCode, String addrBookId, String strUserIds) throws RemoteException;

  // get count
  int getCount(int CapCode) throws RemoteException;

  // remote has value
  boolean hasItem(int CapCode, String strRemoteId) throws RemoteException;

  // set temp alias
  void setAlias(int CapCode, String strAlias) throws RemoteException;

  // set token
  void setToken(String strToken) throws RemoteException;

  // set note
  void setNote(int CapCode, String strRemoteId, String strNote) throws RemoteException;

  void setEnabled(int capCode, String imId, boolean enabled) throws RemoteException;

  // set as current application
  void setActive(boolean active) throws RemoteException;

  void setFlag(int flagId, String cdId, boolean set) throws RemoteException;

  void sendData(int capCode, String dataType, byte[] data) throws RemoteException;

  void updateSettings(int capCode, boolean notifications, boolean vibration, String sound, boolean alerts,
      boolean previewMessage) throws RemoteException;

  // publish a message
  void publishMessage(int capCode, int videoMode, String myselfId, String senderId, String recepientId,
      long sentTime ,String type, String typeOther, String body, String messageId) throws RemoteException;
}
