/*
 * Passes callback bundles handed to the listener's onCallback on to Android Handlers registered
 * per notification id. The constructor creates the listener with a Handler on the app's background
 * looper and registers it with the app. For each bundle, onCallback reads "event-id", finds the
 * handler set for that id and posts each handler a Message that carries the bundle and copies its
 * event-id, result and arg2. Most registrations are one-shot because the set is removed when it is
 * delivered. Event 82 keeps its handlers registered, and event 93 notifies only the first handler.
 * The handler map is shared between callers and the listener and is guarded by locking the map
 * itself.
 */
package com.pelvitec.Z7.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.CallbackType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Z7ServiceClient {

  static public final int WHAT_REGISTER = -1;
  static public final int LISTENER_TOKEN = 1;
  static public final int LISTENER_TASK_ID = 2;
  static public final int LISTENER_RETURN_ON_ERROR = 4;

  static public final String TAG = "Z7ServiceClient";

  /**
   * Keys are notification ids or reference ids, and each value is an insertion-ordered set. A
   * handler registered twice under one id is therefore notified once, in registration order.
   * Multi-step updates lock the map, because the synchronized wrapper only guards single calls.
   */
  private final Map<Integer, Set<Handler>> callbackMessages = 
        Collections.synchronizedMap(new HashMap<Integer, Set<Handler>>());
  
  private final MyServiceListener mListener;

  Z7ServiceClient(ClientApplication app) {
    mListener = new MyServiceListener( new Handler( app.getBackgroundLooper() ) );
  	app.registerListener(mListener);
  }

  /**
   * Register a Handler for receiving notifications
   *
   * @param what Notification type
   * @param handler Handler instance to be called
   */
  public void registerCallback(int what, Handler handler) {

    Z7Logger.v(TAG, "registerCallback: what=" + getCallbackTypeString(what) + ", handler=" + handler );
    // A null handler is ignored without any log or error.
    if (handler != null) {
      synchronized (callbackMessages) {
        Set<Handler> handlerArray = callbackMessages.get(what);
        if (handlerArray == null) {
          handlerArray = new LinkedHashSet<Handler>();
          callbackMessages.put(what, handlerArray);
        }
        handlerArray.add(handler);
      }
    }
  }

  /**
   * Unregister a callback from client
   *
   * @param what Notification type
   * @param handler Handler instance
   */
  public void unRegisterCallback(int what, Handler handler) {

    Z7Logger.v(TAG, "unRegisterCallback: what=" + getCallbackTypeString(what) + ", handler=" + handler);
    synchronized (callbackMessages) {
      Set<Handler> handlerArray = callbackMessages.get(what);
      if (handlerArray != null) {
        handlerArray.remove(handler);
        // Empty sets are dropped, so a lookup in onCallback returns null rather than an empty set
        // for an id that has no handlers.
        if (handlerArray.size() == 0) {
          callbackMessages.remove(Integer.valueOf(what));
        }
      }
    }
  }

  private void sendMessage(Bundle bundle, Handler handler) {

    // Fields are copied only when the bundle has the key; otherwise what, arg1 and arg2 keep the
    // values Message.obtain gave them.
    Message message = Message.obtain(handler);
    if (message != null) {
      message.setData(bundle);

      if (bundle.containsKey("event-id")) {
        message.what = bundle.getInt("event-id");
      }
      if (bundle.containsKey("result")) {
        message.arg1 = bundle.getInt("result");
      }
      if (bundle.containsKey("arg2")) {
        message.arg2 = bundle.getInt("arg2");
      }
      // The message is queued on the handler's looper, so the handler runs later on its own
      // thread, not inside onCallback.
      message.sendToTarget();
      Z7Logger.d(TAG, "Message " + message + " found and sent to target with data " + bundle);
    }
  } 

  /**
   * Removes the handler from every notification id. Ids left empty are removed through the
   * iterator, so the key set can change while it is being walked.
   */
  public void unregisterHandler(Handler handler) {
    Z7Logger.v(TAG, "unregisterHandler: " + handler);
    synchronized (callbackMessages) {
      Iterator<Integer> it = callbackMessages.keySet().iterator();
      while (it.hasNext()) {
        Set<Handler> handlerArray = callbackMessages.get(it.next());
        if (handlerArray == null) break;
        handlerArray.remove(handler);
        if (handlerArray.isEmpty()) {
          it.remove();
        }
      }
    }
  }

  private String getCallbackTypeString(int what) {
    CallbackType result = CallbackType.fromId(what);
    // For example, an id with no matching CallbackType gives a string such as "5(?)".
    return what + "(" + (result == null ? '?' : result) + ")";
  }

  private final class MyServiceListener extends ConnectionListener {

    public MyServiceListener(Handler handler) {
      super(handler);
    }

    @Override
    public void onCallback(Bundle bundle) {
      int what = bundle.getInt("event-id");
      int result = bundle.getInt("result");
      int arg2 = bundle.getInt("arg2");

      Z7Logger.d(TAG, "onCallback: what=" + getCallbackTypeString(what) + ", result=" + result + ", arg2=" + arg2);
      Z7Logger.v(TAG, "registered callbacks: " + callbackMessages.keySet().toString());

      Set<Handler> handlerArray = null;
      boolean isFound = false;
      boolean reuseCallback = false;
      // Case 82 sets reuseCallback and then falls through into default, because it has no break.
      switch (what) {
      case 82:
          // Handlers for this event stay registered after being notified
          reuseCallback = true;
      default:
        {
          if (reuseCallback) {
            handlerArray = callbackMessages.get(what);
          } else {
            // Removing the entry hands over the whole set, so these handlers get one message and
            // must register again for the next event.
            handlerArray = callbackMessages.remove(what);
          }
          // If nothing is registered under the event id, handlers registered under the bundle's
          // "ref_id" are used instead, and that entry is also removed.
          if (handlerArray == null && bundle.containsKey("ref_id")) {
            handlerArray = callbackMessages.remove(bundle.getInt("ref_id"));
          }
          if (handlerArray != null) {
            synchronized (callbackMessages) {
              for (Handler handler : handlerArray) {
                sendMessage(bundle, handler);
              }
              isFound = true;
            }
          }
          // Only ids below 100 are warned about; for example, an unmatched what=120 is dropped
          // silently.
          if (! isFound && what < 100) {
            Z7Logger.w(TAG, "message callback not found for " + what + " [" + bundle + "]");
          }
        }
        break;

      case 93:
        {
          // The set is read without being removed, so the REPORT_DIALOG handler stays registered;
          // only the first handler in registration order receives the message.
          handlerArray = callbackMessages.get(93);
          if (handlerArray != null) {
            synchronized (callbackMessages) {
              if (handlerArray.isEmpty()) {
                Z7Logger.d(TAG, "No REPORT_DIALOG listeners");
              } else {
                // We've got at least one
                if (handlerArray.size() > 1) {
                  // We shouldn't expect more than one
                  Z7Logger.w(TAG, "More than one REPORT_DIALOG handler - only first notified");
                }
                Z7Logger.i(TAG, "REPORT_DIALOG: " + bundle.getString("message"));
                Iterator<Handler> iter = handlerArray.iterator();
                if (iter.hasNext()) {
                  sendMessage(bundle, iter.next());
                }
              }
            }
          }
        }
        break;
      }
    }
  }
}
