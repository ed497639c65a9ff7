/*
 * Defines the binder callback type that `UnusedAppRestrictionsService.register` receives.
 * `Stub.asInterface` turns a raw `IBinder` into this interface, and `Proxy` only wraps the remote
 * binder.
 */
package app.restrict.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Package restriction status callback used by non-platform
 * implementations of the {@link UnusedAppRestrictionsService}
 * <p>
 * 由非平台实现使用的包限制状态回调
 */
public interface UnusedAppRestrictionsCallback extends IInterface {
    abstract class Stub extends Binder implements UnusedAppRestrictionsCallback {

        /**
         * A null binder gives null. A binder whose local interface for this descriptor already
         * implements the callback is returned as-is, with no proxy.
         */
        public static UnusedAppRestrictionsCallback asInterface(
                IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(
                    "androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportCallback");
            if (iin != null && iin instanceof UnusedAppRestrictionsCallback) {
                return (UnusedAppRestrictionsCallback) iin;
            }
            // Any other binder, such as one from another process, is wrapped in a `Proxy` that
            // holds the remote reference.
            return new Proxy(binder);
        }

        private static class Proxy implements UnusedAppRestrictionsCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

        }
    }
}
