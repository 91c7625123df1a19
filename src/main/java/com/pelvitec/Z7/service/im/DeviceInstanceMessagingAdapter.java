package com.pelvitec.Z7.service.im;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Avatars;
import com.pelvitec.Z7.common.contract.Chats;
import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.common.contract.Messages;
import com.pelvitec.Z7.common.f.CommonUtils;
import com.pelvitec.Z7.common.im.ImApiStub;
import com.pelvitec.Z7.common.im.Z7ImPresence;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.account.AccountDataCache;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.ImRosterAction;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.AppContext;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.ServiceManager;
import com.pelvitec.im.OperationModeParams;
import com.pelvitec.protocol.OperationModeNames;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Binder-facing IM entry points. Each call logs itself, resolves the calling client's
 * InstantMessagingService for the account, then either queues an ImTask on that service's
 * scheduler or calls the service directly.
 */
public class DeviceInstanceMessagingAdapter extends ImApiStub
{
    private static final String TAG = "Z7DeviceInstanceMessagingAdapter";

    private final AppContext appContext;
    private final ServiceManager serviceManager;
    private final Z7Service mainService;
    private final ClientConfigManager clientConfigManager;

    public DeviceInstanceMessagingAdapter( AppContext appContext,
                                           ServiceManager serviceManager,
                                           Z7Service mainService,
                                           ClientConfigManager clientConfigManager )
    {
        this.appContext = appContext;
        this.serviceManager = serviceManager;
        this.mainService = mainService;
        this.clientConfigManager = clientConfigManager;
    }

    private ClientContext getSession()
    {
        clientConfigManager.requireClientId();
        return serviceManager.getClientContext( clientConfigManager.getCallingClientId() );
    }

    /**
     * The ownership check runs before the service is fetched. The returned service may be null,
     * and only some callers test for that.
     */
    private InstantMessagingService getService( int accountId ) throws RemoteException
    {
        ClientContext session = getSession();
        clientConfigManager.checkAccountOwnership( accountId );
        return session.getImService( accountId );
    }

    /**
     * The mode change is queued rather than applied. A missing service is only logged, and the
     * call returns normally.
     */
    @Override
    public void setState( int serviceId, int mode ) throws RemoteException
    {
        CommonUtils.logIpc( TAG, "setIMOperationMode accountId=" + serviceId + " mode="
                + OperationModeNames.toName( mode ) );
        InstantMessagingService service = getService( serviceId );
        if ( service != null )
        {
            OperationModeParams modeParam = new OperationModeParams();
            modeParam.setMode( mode );
            service.getTaskScheduler().submitTask( ImTask.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE, modeParam );
        } else
        {
            Z7Logger.severe( TAG, "service not yet up. " + serviceId );
        }
    }

    /**
     * Presence and status are passed twice to Z7ImPresence. The scheduler's return value is handed
     * back to the caller.
     */
    @Override
    public int sendMessage( int accountId, int presence, String status, boolean sendToServer )
            throws RemoteException
    {

        CommonUtils.logIpc( TAG, "sendIMPresenceUpdateAfterLogin for account " + accountId
                + " status:" + status + " presence:" + presence + " isLogin:" + sendToServer );
        Z7ImPresence userPres = new Z7ImPresence( presence, status, presence, status, sendToServer );

        InstantMessagingService service = getService( accountId );
        return service.getTaskScheduler().submitTask( ImTask.Z7_TASK_IM_UPDATE_PRESENCE, userPres );
    }

    /**
     * The address and the message travel in ImContactInfo's avatar-hash and mood fields.
     */
    @Override
    public void addEntry( int accountId, String address, String message ) throws RemoteException
    {

        CommonUtils.logIpc( TAG, "sendInstantMessage for account " + accountId );

        ImContactInfo info = new ImContactInfo();

        info.setMood( message );

        info.setAvatarHash( address );

        InstantMessagingService service = getService( accountId );
        if ( service == null )
        {
            Z7Logger.severe( TAG, "service not yet up. " + accountId );
            return;
        }
        service.getTaskScheduler().submitTask( ImTask.Z7_TASK_IM_SEND_MESSAGE, info );
    }

    /**
     * Clears the unread count directly on the service instead of queuing a task.
     */
    @Override
    public void setAlias( int accountId, String address ) throws RemoteException
    {
        CommonUtils.logIpc( TAG, "resetIMUnreadMessageCount, accountId=" + accountId
                + ", userId=" + address );
        InstantMessagingService service = getService( accountId );
        if ( service == null )
        {
            Z7Logger.severe( TAG, "service not yet up. " + accountId );
            return;
        }
        service.clearUnreadCount( address );
    }

    @Override
    public int getCount( int accountId ) throws RemoteException
    {
        CommonUtils.logIpc( TAG, "getIMOperationMode for account " + accountId );
        InstantMessagingService service = getService( accountId );
        return service.getOperationMode();
    }

    @Override
    public int getStatus( int serviceId ) throws RemoteException
    {
        CommonUtils.logIpc( TAG, "getGatewayStatus for account " + serviceId );
        InstantMessagingService imService = getService( serviceId );
        return imService.getGatewayStatus().getValue();
    }

    /**
     * Returns null when the account list is not ready, the account is unknown, the service is
     * missing, or the service has no presence. Callers must handle null.
     */
    @Override
    public Z7ImPresence getPresence( int accountId ) throws RemoteException
    {
        CommonUtils.logIpc( TAG, "getUserPresence for account " + accountId );
        ClientContext session = getSession();
        Z7ImPresence pres = null;
        if ( session.getAccountList() == null )
        {
            Z7Logger.warning( TAG,
                              "SystemDataCache is not initialized, please wait." );
        } else
        {
            // The account is looked up first, so an unknown id is logged here instead of being
            // passed to getService.
            Z7Account account = session.getAccountList().getItemById( accountId );
            if ( account == null )
            {
                Z7Logger.severe( TAG,
                                 "Account not yet initialized." );
            } else
            {
                InstantMessagingService service = getService( accountId );
                if ( service == null )
                {
                    Z7Logger.severe( TAG,
                                     "Service not yet initialized." );
                } else
                {
                    pres = service.getPresence();
                    if ( pres != null )
                    {
                        Z7Logger.info( TAG,
                                       " return " + pres.getStatus() );
                    }
                }
            }
        }
        return pres;
    }

    @Override
    public boolean hasItem( int accountId, String username ) throws RemoteException
    {
        CommonUtils.logIpc(TAG, "getSaveThreadFlag accountId:" + accountId
                + " userId:" + username);
        InstantMessagingService service = getService( accountId );
        if ( service == null )
        {
            Z7Logger.severe( TAG, "service not yet up. " + accountId );
            return false;
        }
        return service.isContactFlagged(username);
    }

    @Override
    public void setEnabled( int accountId, String username, boolean flag) throws RemoteException
    {
        CommonUtils.logIpc(TAG, "setSaveThreadFlag accountId:" + accountId
                + " userId:" + username + " flag:" + flag);
        getService(accountId).setContactFlag(username, flag);
    }

    /**
     * ImRosterAction.valueOf throws IllegalArgumentException for an unknown name and
     * NullPointerException for null, before anything is logged or scheduled.
     */
    @Override
    public void setNote( int accountId, String userId, String strAction ) throws RemoteException
    {

        ImRosterAction action = ImRosterAction.valueOf( strAction );

        CommonUtils.logIpc( TAG, "modifyRosterEntry " + action + ", " + userId );
        InstantMessagingService service = getService( accountId );
        if ( service == null )
        {
            Z7Logger.severe( TAG, "service not yet up. " + accountId );
            return;
        }
        ImRosterEntry cInfo = service.findOrCreateContact( userId, false );

        // When findOrCreateContact(userId, false) gives nothing, a detached entry holding only the
        // username is built, so the roster task always receives an entry.
        if( null == cInfo )
        {
            cInfo = new ImRosterEntry();
            cInfo.setUserId( userId );
        }

        switch( action )
        {
            case IM_ROSTER_REQUEST_SUBSCRIPTION:
                cInfo.resetRosterFlag();
                cInfo.setToSubscriptionStatus( 3 );
                break;
            case IM_ROSTER_APPROVE_SUBSCRIPTION:
                cInfo.setFromSubscriptionStatus( 1 );
                if ( cInfo.getToSubscriptionStatus() != 1 )
                {
                    cInfo.setToSubscriptionStatus( 3 );
                }
                break;
            case IM_ROSTER_DECLINE_SUBSCRIPTION:
                cInfo.setFromSubscriptionStatus( 0 );
                break;
            case IM_ROSTER_REMOVE_CONTACT:
                cInfo.resetRosterFlag();
                cInfo.setDeleted( true );
                break;
            case IM_ROSTER_BLOCK:
                // BLOCK replaces pending with the last pending value, and UNBLOCK later copies
                // pending back into the subscription. Changing either case alters what unblocking
                // restores.
                cInfo.setPending( cInfo.getFromSubscriptionStatus() );
                cInfo.setFromSubscriptionStatus( 2 );
                cInfo.clearStatus();
                break;
            case IM_ROSTER_UNBLOCK:
                cInfo.setFromSubscriptionStatus( cInfo.getPending() );
                break;
            // Any other action sends the entry on unchanged.
            default:
                break;
        }

        ImComponents params = new ImComponents( action, cInfo );

        service.getTaskScheduler().submitTask( ImTask.Z7_TASK_IM_MODIFY_ROSTER_ENTRY, params );
    }

    /**
     * Ends a chat by username. Only the first matching chatting-contacts row is used, and
     * ownership is checked against that row's account. If no row matches, nothing is deleted or
     * broadcast.
     */
    @Override
    public void setToken(String userId)
    {
        CommonUtils.logIpc(TAG, "endChat userId:" + userId);
        clientConfigManager.requireClientId();
        ContentResolver cr = mainService.getContentResolver();
        Cursor c = cr.query(Contacts.contactsChattingUri, new String[] {
                "_id",
                "account"
        }, "username=?", new String[] {
            userId
        }, null);

        try
        {
            if (c != null && c.moveToFirst())
            {
                // Column indexes follow the projection: 0 is _id and 1 is account.
                int accountId = c.getInt(1);
                clientConfigManager.checkAccountOwnership(accountId);

                Z7Logger.fine(TAG, "deleting messages of user " + userId
                                          + " account " + accountId);
                // delete all the messages related to the specified chat
                int rowsAffected = cr.delete(Messages.buildMessageUri(accountId, userId), null, null);

                Z7Logger.finest(TAG,
                          "endChat removed messages:" + rowsAffected);

                long cid = c.getLong(0);
                // delete the chat
                rowsAffected = cr.delete(ContentUris.withAppendedId(Chats.chatsUri, cid), null,
                        null);

                // The broadcast goes out only when the chat row itself was deleted, and only to
                // the calling client's id.
                if (rowsAffected > 0)
                {
                    Intent i = new Intent("com.valrevio.Z7.CHAT_REMOVED");
                    i.putExtra("account_id", accountId);
                    i.putExtra("email", userId);
                    getSession().getBroadcaster().send(i, getSession().getClientId());
                }
            }
        }
        finally
        {
            // The cursor is closed on every path, including when an ownership check or delete
            // throws.
            if (c != null)
                c.close();
        }
    }

    /**
     * The boolean flags are not mapped by name. savePasswordChecked sets sounds, autoLoginChecked
     * sets notifications, and notifyOfflineFriends selects both the connection reset and the
     * source of the status message.
     */
    @Override
    public void updateSettings( int accountId, boolean autoLoginChecked, boolean savePasswordChecked,
                    String statusMsg, boolean notifyOfflineFriends, boolean notifyTyping )
                    throws RemoteException
    {

        CommonUtils.logIpc( TAG, "setLoginInfo accountId:" + accountId + " autoLogin:"
                            + autoLoginChecked + " savePwd:" + savePasswordChecked );
        InstantMessagingService service = getService( accountId );

        if ( service == null )
        {
            Z7Logger.severe( TAG, "service not yet up. " + accountId );
            return;
        }
        Z7Account account = service.getFolder();
        // A reset is requested only when notifyOfflineFriends is false and the account's isp
        // starts with "msn" or "hotmail".
        boolean isResetConnection = !notifyOfflineFriends &&
                (           account.isp.startsWith("msn")
                        || account.isp.startsWith("hotmail"));

        if (isResetConnection)
            Z7Logger.fine(TAG, "set isResetConnection to true to make server disconnect the old connection");

        AccountPreferences params = new AccountPreferences();
        params.setSoundsEnabled(savePasswordChecked);
        params.setNotificationsEnabled(autoLoginChecked );
        params.setTypingEnabled(notifyTyping);
        // With notifyOfflineFriends set, statusMsg is ignored and the value comes from the stored
        // account row, decrypted by the account cipher.
        if (notifyOfflineFriends)
        {
            params.setStatusMessage(account.getSession().decrypt( getAccountPassword( accountId )));
        }
        else
        {
            params.setStatusMessage( statusMsg);
        }

        Runnable loginRunnable = new LoginRunnable( this, service, params, isResetConnection );

        // The login is handed to ClientConfigManager.runAsSelf rather than called directly on the
        // service.
        ClientConfigManager.runAsSelf( loginRunnable );
    }

    /**
     * Reads the first matching row. With accountId 7 the selection is "account_id=7 AND scope=5".
     * With no cursor or no row, the initial value is returned unchanged.
     */
    private String getAccountPassword( int accountId )
    {
        Uri uri = Accounts.accountsUri;

        String projection[] =
        {
            "password"
        };
        String selection =
                            "account_id" +
                                    "=" + accountId + " AND " +
                                    "scope"
                                    + "="
                                    + 5;
        String password = "";

        Cursor cursor = mainService.getContentResolver().query( uri, projection, selection, null,
                                                                    null );
        if ( cursor != null )
        {
            try
            {
                if ( cursor.moveToFirst() )
                {
                    password = cursor.getString( 0 );
                } else
                {
                    Z7Logger.warning( TAG, "Failed to get the account data" );
                }
            } finally
            {
                cursor.close();
            }
        }

        return password;
    }

    /**
     * Ownership is checked before the insert. Each call inserts one avatar row keyed by account_id
     * and contact.
     */
    @Override
    public void sendData( int accountId, String userId, byte[] avatar )
    {
        CommonUtils.logIpc( TAG, "setAvatar serviceId=" + accountId + " userId="
                + userId );
        clientConfigManager.requireClientId();
        clientConfigManager.checkAccountOwnership( accountId );
        ContentResolver cr = mainService.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put( "account_id", accountId );
        cv.put( "contact", userId );
        cv.put( "data", avatar );

        Uri uri = cr.insert( Avatars.avatarsUri, cv );
        Z7Logger.finest( TAG,"Avatar inserted. " + accountId
                + "," + userId + " " + uri );

        ArrayList< String > users = new ArrayList< String >();
        users.add( userId );
    }

    /**
     * Applies to every MyLife-type account of the calling session. An account with no data store
     * or no IM store is logged and skipped, and the loop goes on.
     */
    @Override
    public void setActive( boolean active )
    {
        CommonUtils.logIpc( TAG, "setUIStateActive " + active );
        ClientContext session = getSession();
        AccountCache list = session.getAccountList();
        if ( list == null )
        {
            Z7Logger.warning( TAG,
                              "SystemDataCache is not initialized, please wait." );
        } else
        {
            for ( Z7Account account : (Collection< Z7Account >) list.getAllAccounts() )
            {
                if ( account.isMyLifeType()  )
                {
                    AccountDataCache dataStore = account.getServices();
                    if ( dataStore != null )
                    {
                        // 283 is the store id of the IM service
                        InstantMessagingService service = (InstantMessagingService)dataStore
                                .peekStore( (short) 283 );
                        if ( service != null )
                        {
                            service.setUiActive( active );
                        } else
                        {
                            Z7Logger.severe( TAG,
                                             "IM service for account not yet initialized. "
                                                     + account );
                        }
                    } else
                    {
                        Z7Logger.severe( TAG, "Account not yet initialized. " + account );
                    }
                }
            }
        }

    }

    /**
     * getService runs before the account-list check, so the ownership check happens even when the
     * list is not ready.
     */
    @Override
    public void setFlag( int accountId, String address, boolean active ) throws RemoteException
    {
        CommonUtils.logIpc( TAG, "setActiveChat accountId=" + accountId
                + " contactAddress=" + address + " active=" + active );
        ClientContext session = getSession();

        InstantMessagingService service = getService( accountId );

        AccountCache list = session.getAccountList();
        if ( list == null )
        {
            Z7Logger.warning( TAG,
                              "SystemDataCache is not initialized, please wait." );
        } else
        {
            Z7Account account = list.getItemById( accountId );
            if ( account == null )
            {
                Z7Logger.warning( TAG, "Account not yet initialized, or is removed." );
            } else
            {
                if ( service != null )
                {
                    service.setActiveChat( address, active );
                } else
                {
                    Z7Logger.severe( TAG, "Service not yet initialized." );
                }
            }
        }
    }

    /**
     * Acts only for MyLife accounts that are present in the session's account list. privateEncKeys
     * and remotePublicEncKey are ';'-separated and are split before being passed on.
     */
    @Override
    public void publishMessage( int accountId,
                                int cellular,
                                String address,
                                String message,
                                String remoteEncKey,
                                long msgTimestamp,
                                String publicEncKeys,
                                String privateEncKeys,
                                String remotePublicEncKey,
                                String destMediaServer ) throws RemoteException
    {
        CommonUtils.logIpc( TAG,
                            "pingInviteBuddy (" + accountId + " ," + cellular + "," + address + ","
                                    + message + " , " + remoteEncKey + ", " + publicEncKeys + " )" );
        ClientContext session = getSession();
        AccountCache list = session.getAccountList();
        if ( list == null )
        {
            Z7Logger.warning( TAG,
                              "SystemDataCache is not initialized, please wait." );
        } else
        {
            Z7Account account = list.getItemById( accountId );
            if ( account == null )
            {
                Z7Logger.warning( TAG, "Account not yet initialized, or is removed." );
            } else
            {
                if ( !account.isMyLifeAccount() )
                {
                    Z7Logger.warning( TAG,
                                      "Operation Unsupported for this account." );
                } else
                {
                    InstantMessagingService service = getService( accountId );
                    if ( service != null )
                    {
                        service.sendPingInvite( cellular, address, message, remoteEncKey, msgTimestamp,
                                                publicEncKeys, CommonUtils.split( privateEncKeys, ";" ),
                                                CommonUtils.split( remotePublicEncKey, ";" ),
                                                destMediaServer, account.username );

                    } else
                    {
                        Z7Logger.severe( TAG, "Service not yet initialized." );
                    }
                }
            }
        }
        return;
    }

    /**
     * Acts only when the bundle has "name". A missing "account_id" reads as 0 through
     * Bundle.getInt.
     */
    @Override
    public void handleBundle( Bundle params ) throws RemoteException
    {
        CommonUtils.logIpc( TAG, "setAccountParameters:" + params );
        if ( params.containsKey( "name" ) )
        {
            int accountId = params.getInt( "account_id" );
            String nickName = params.getString( "name" );
            InstantMessagingService service = getService( accountId );
            if ( service != null )
            {
                service.sendOwnerRosterChange( accountId, nickName );
            }

        }
    }
}
