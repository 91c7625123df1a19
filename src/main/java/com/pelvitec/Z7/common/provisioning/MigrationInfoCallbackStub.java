/*
 * Receiving side of MigrationInfoCallback: a Binder subclass that turns incoming transactions back
 * into onResult and onError calls on the concrete subclass. asInterface gives callers either the
 * local object itself or a MigrationInfoCallbackProxy around a remote binder. Each case checks the
 * interface token, reads the 1/0 null marker the proxy wrote, rebuilds the argument through its
 * CREATOR, then writes a no-exception reply.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

import com.pelvitec.Z7.common.ErrorResult;

public abstract class MigrationInfoCallbackStub extends Binder implements MigrationInfoCallback {

    /**
     * Cast an IBinder object into an MigrationInfoCallback interface, generating a
     * proxy if needed.
     */
    public static com.pelvitec.Z7.common.provisioning.MigrationInfoCallback asInterface(android.os.IBinder obj) {
        if((obj==null))
        {
            return null;
        }
        // queryLocalInterface only finds an object when the binder is in this process and its
        // constructor called attachInterface, so in-process calls skip parceling.
        IInterface iin = obj.queryLocalInterface ("com.pelvitec.Z7.common.provisioning.MigrationInfoCallback");
        if(iin != null && iin instanceof com.pelvitec.Z7.common.provisioning.MigrationInfoCallback)
        {
            return (com.pelvitec.Z7.common.provisioning.MigrationInfoCallback)iin;
        }
        return new MigrationInfoCallbackProxy(obj);
    }

    public MigrationInfoCallbackStub() {
        // Registering under the descriptor is what lets asInterface find this object locally
        // instead of wrapping it in a proxy.
        this.attachInterface (this, "com.pelvitec.Z7.common.provisioning.MigrationInfoCallback");
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
            int flags) throws RemoteException {
       switch(code) {

            case INTERFACE_TRANSACTION: {
                // Answers the framework's descriptor query with the same string the proxy writes
                // as its token.
                reply.writeString("com.pelvitec.Z7.common.provisioning.MigrationInfoCallback");
                return true;
            }

            case 1: {
                // Checks that the caller wrote this interface's token first, as the proxy does,
                // before any arguments are read.
                data.enforceInterface("com.pelvitec.Z7.common.provisioning.MigrationInfoCallback");
                MigrationInfoResponse _arg0;
                if (0 != data.readInt())
                {
                    _arg0 = (MigrationInfoResponse) com.pelvitec.Z7.common.provisioning.MigrationInfoResponse.CREATOR.createFromParcel(data);
                }
                else
                {
                    _arg0 = null;
                }
                // onResult runs on the binder thread that received the call; if it throws, the
                // exception passes to the Binder machinery before the no-exception reply is
                // written.
                this.onResult (_arg0);
                reply.writeNoException();
                return true;
            }

            case 2: {
                data.enforceInterface("com.pelvitec.Z7.common.provisioning.MigrationInfoCallback");
                ErrorResult _arg0;
                if (0 != data.readInt())
                {
                    _arg0 = (ErrorResult) ErrorResult.CREATOR.createFromParcel(data);
                }
                else
                {
                    _arg0 = null;
                }
                this.onError (_arg0);
                reply.writeNoException();
                return true;
            }
        }
        // Codes other than 1 and 2 fall to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
