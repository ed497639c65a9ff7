/*
 * Declares a binder service through which a client hands over its restriction-status callback.
 * `Stub` tags itself with a fixed descriptor string and checks that descriptor on incoming call
 * transactions. For transaction code 1, it reads a binder from the parcel, turns it into a
 * callback with `UnusedAppRestrictionsCallback.Stub.asInterface` and passes it to `register`,
 * which the subclass provides.
 */
package app.restrict.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service interface used by non-platform implementations
 * <p>
 * 非平台实现使用的服务接口
 */
public interface UnusedAppRestrictionsService extends IInterface {

    /**
     * 注册回调
     *
     * @param callback 注册回调的引用
     */
    void register(UnusedAppRestrictionsCallback callback)
            throws RemoteException;

    abstract class Stub extends Binder implements UnusedAppRestrictionsService {
        public Stub() {
            // Attaching under this descriptor lets `queryLocalInterface` in the same process
            // return this object directly.
            this.attachInterface(this,
                    "androidx.core.app.unusedapprestrictions" +
                            ".IUnusedAppRestrictionsBackportService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            // The descriptor check covers only codes in the user call range, so system codes such
            // as `INTERFACE_TRANSACTION` skip `enforceInterface`. A caller writing a different
            // token makes `enforceInterface` throw before any dispatch happens.
            if (code >= IBinder.FIRST_CALL_TRANSACTION &&
                    code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(
                        "androidx.core.app.unusedapprestrictions" +
                                ".IUnusedAppRestrictionsBackportService");
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(
                            "androidx.core.app.unusedapprestrictions" +
                                    ".IUnusedAppRestrictionsBackportService");
                    return true;
                // Code 1 is the only user call handled here; it writes nothing to the reply.
                case 1:
                    register(UnusedAppRestrictionsCallback.Stub.asInterface(
                            data.readStrongBinder()));
                    return true;
            }
            // Unknown codes fall through to `Binder`'s default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
