/*
 * Defines the Binder contract through which a service pushes error, traffic and speed
 * notifications to a client. All three calls are one-way: the Proxy writes the token and arguments
 * and sends them with FLAG_ONEWAY and no reply parcel. Stub.onTransact checks the token, reads the
 * arguments back in the written order and calls the abstract method. asInterface returns the local
 * object in-process and otherwise wraps the binder in a Proxy. A false transact is forwarded to a
 * default implementation when one is set.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ShadowsocksServiceCallback extends IInterface {
    void onError(int code, String name, String message) throws RemoteException;

    void onSpeedUpdate(long rate);

    void onTrafficUpdate(long profileId, long txRate, long rxRate, long txTotal, long rxTotal);

    abstract class Stub extends Binder implements ShadowsocksServiceCallback {
        /**
         * The codes do not follow declaration order: onTrafficUpdate is 2 and onSpeedUpdate is 3,
         * and both sides must agree on this.
         */
        static final int TRANSACTION_onError = 1;
        static final int TRANSACTION_onSpeedUpdate = 3;
        static final int TRANSACTION_onTrafficUpdate = 2;
        private static final String DESCRIPTOR = "io.foxit.proxy.aidl.IShadowsocksServiceCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ShadowsocksServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // As in the service interface, a non-null result means the callback lives in this
            // process, so its methods are called directly with no parceling.
            IInterface iin = obj.queryLocalInterface("io.foxit.proxy.aidl.IShadowsocksServiceCallback");
            if (iin != null && iin instanceof ShadowsocksServiceCallback) {
                return (ShadowsocksServiceCallback) iin;
            }
            return new Proxy(obj);
        }

        public static ShadowsocksServiceCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Descriptor queries are answered with the literal, without reading a token.
                    reply.writeString("io.foxit.proxy.aidl.IShadowsocksServiceCallback");
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface("io.foxit.proxy.aidl.IShadowsocksServiceCallback");
                    // Java evaluates arguments left to right, so the int and then the two strings
                    // are read in the order the Proxy wrote them: code, name, message.
                    this.onError(data.readInt(), data.readString(), data.readString());
                    return true;
                }
                case TRANSACTION_onTrafficUpdate: {
                    data.enforceInterface("io.foxit.proxy.aidl.IShadowsocksServiceCallback");
                    // Five longs are read in the written order: profileId, txRate, rxRate, txTotal,
                    // rxTotal. Reordering either side swaps values silently.
                    this.onTrafficUpdate(data.readLong(), data.readLong(), data.readLong(), data.readLong(), data.readLong());
                    return true;
                }
                case TRANSACTION_onSpeedUpdate: {
                    data.enforceInterface("io.foxit.proxy.aidl.IShadowsocksServiceCallback");
                    // A single long carries the rate, matching the one writeLong in the Proxy.
                    this.onSpeedUpdate(data.readLong());
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ShadowsocksServiceCallback {
            /**
             * Shared by every callback Proxy, and consulted only when transact returns false.
             */
            public static ShadowsocksServiceCallback sDefaultImpl;
            /**
             * The client's binder; all three notifications transact on it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onTrafficUpdate(long profileId, long txRate, long rxRate, long txTotal, long rxTotal) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("io.foxit.proxy.aidl.IShadowsocksServiceCallback");
                        // The write order must mirror the reads in onTransact; for example,
                        // swapping the txRate and rxRate writes would deliver the upload rate as
                        // the download rate.
                        _data.writeLong(profileId);
                        _data.writeLong(txRate);
                        _data.writeLong(rxRate);
                        _data.writeLong(txTotal);
                        _data.writeLong(rxTotal);
                        // With FLAG_ONEWAY and a null reply, the sender does not wait for the
                        // client to handle the update.
                        boolean _status = this.mRemote.transact(TRANSACTION_onTrafficUpdate, _data, null, IBinder.FLAG_ONEWAY);
                        if (!_status && Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().onTrafficUpdate(profileId, txRate, rxRate, txTotal, rxTotal);
                            return;
                        }
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void onError(int code, String name, String message) throws RemoteException {
                // onError declares RemoteException, so unlike its siblings it needs no sneakyThrow
                // wrapper and transact failures propagate unchanged.
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("io.foxit.proxy.aidl.IShadowsocksServiceCallback");
                    _data.writeInt(code);
                    // writeString accepts null, and readString on the other side gives null back,
                    // so a missing name or message survives the trip.
                    _data.writeString(name);
                    _data.writeString(message);
                    boolean _status = this.mRemote.transact(TRANSACTION_onError, _data, null, IBinder.FLAG_ONEWAY);
                    // Inverted test: success, or failure with no default set, ends the call; only
                    // a false transact with a default set forwards below.
                    if (_status || Stub.getDefaultImpl() == null) {
                        return;
                    }

                    Stub.getDefaultImpl().onError(code, name, message);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onSpeedUpdate(long rate) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("io.foxit.proxy.aidl.IShadowsocksServiceCallback");
                        _data.writeLong(rate);
                        // Same one-way pattern as onTrafficUpdate, with a single long in the
                        // parcel.
                        boolean _status = this.mRemote.transact(TRANSACTION_onSpeedUpdate, _data, null, IBinder.FLAG_ONEWAY);
                        if (!_status && Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().onSpeedUpdate(rate);
                            return;
                        }
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            // Rethrows any throwable, checked ones included, without declaring it.
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // Erasure turns the cast into a no-op, so any throwable, checked or not, is
                // rethrown as is.
                throw (T) thrown;
            }
        }
    }
}
