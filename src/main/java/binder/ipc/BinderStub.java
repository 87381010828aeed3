/*
 * Server-side base for a binder interface: the constructor registers this object under the
 * descriptor, and onTransact checks incoming calls and passes them to onCustomTransact, which
 * subclasses override and which by default reports the code as unhandled.
 */
package binder.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {

    protected BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 0x00ffffff are system transactions handled by Binder itself
        if (code > LAST_CALL_TRANSACTION) {
            // Reaches onCustomTransact only when Binder did not handle the system code itself.
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // Throws before any subclass code reads the parcel if it does not start with this
            // interface's token.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return onCustomTransact(code, data, reply, flags);
    }

    protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        return false;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

}
