/*
 * Defines a Binder IPC contract for reading a service's state and last error and for attaching or
 * detaching callback objects, with Stub as the receiving side and Proxy as the calling side.
 * Callers get an instance through Stub.asInterface, which returns the local object when the binder
 * lives in this process and otherwise wraps it in a Proxy. Each Proxy method writes the interface
 * token and its arguments into a Parcel and sends them with a transaction code. Stub.onTransact
 * checks the token, reads the arguments back in the same order and calls the matching abstract
 * method. When a transaction returns false and a default implementation is set, the Proxy forwards
 * the call to that implementation instead.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ShadowsocksService extends IInterface {
    void addListener(ShadowsocksServiceCallback listener);

    String getLastError() throws RemoteException;

    int getState();

    void registerCallback(ShadowsocksServiceCallback callback);

    void removeListener(ShadowsocksServiceCallback listener);

    void unregisterCallback(ShadowsocksServiceCallback callback);

    abstract class Stub extends Binder implements ShadowsocksService {
        /**
         * Proxy sends these codes and onTransact switches on them, so each value must stay unique
         * and match on both sides; changing one side alone routes a call to the wrong method.
         */
        static final int TRANSACTION_addListener = 3;
        static final int TRANSACTION_getLastError = 2;
        static final int TRANSACTION_getState = 1;
        static final int TRANSACTION_registerCallback = 4;
        static final int TRANSACTION_removeListener = 6;
        static final int TRANSACTION_unregisterCallback = 5;
        /**
         * Only the constructor reads this constant; every other place repeats the same literal, so
         * a change has to reach every copy or enforceInterface will reject calls.
         */
        private static final String DESCRIPTOR = "io.foxit.proxy.aidl.IShadowsocksService";

        public Stub() {
            // Registering this object under the descriptor makes queryLocalInterface return it
            // in-process, which lets asInterface skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ShadowsocksService asInterface(IBinder obj) {
            // A null binder gives a null service rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns non-null only for a binder in this process that was
            // attached with this descriptor; a remote binder gives null and falls through to the
            // Proxy.
            IInterface iin = obj.queryLocalInterface("io.foxit.proxy.aidl.IShadowsocksService");
            if (iin != null && iin instanceof ShadowsocksService) {
                return (ShadowsocksService) iin;
            }
            return new Proxy(obj);
        }

        public static ShadowsocksService getDefaultImpl() {
            // Every Proxy of this interface shares this one static field; it stays null unless
            // something assigns it.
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
                    // Descriptor queries are answered without a token check, because the caller is
                    // asking which interface this is.
                    reply.writeString("io.foxit.proxy.aidl.IShadowsocksService");
                    return true;
                }
                case TRANSACTION_getState: {
                    // The Proxy writes the token first, so it must be read first; enforceInterface
                    // throws a SecurityException if it does not match.
                    data.enforceInterface("io.foxit.proxy.aidl.IShadowsocksService");
                    int _result = this.getState();
                    // Proxy calls readException before readInt, so the no-exception header has to
                    // come before the result.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getLastError: {
                    data.enforceInterface("io.foxit.proxy.aidl.IShadowsocksService");
                    String _result2 = this.getLastError();
                    reply.writeNoException();
                    reply.writeString(_result2);
                    return true;
                }
                case TRANSACTION_addListener: {
                    data.enforceInterface("io.foxit.proxy.aidl.IShadowsocksService");
                    // readStrongBinder gives the caller's callback binder, and asInterface turns
                    // it into a local object or a Proxy; a null binder yields a null listener.
                    // Nothing is written to reply because the Proxy sends this call one-way.
                    this.addListener(ShadowsocksServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface("io.foxit.proxy.aidl.IShadowsocksService");
                    this.registerCallback(ShadowsocksServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface("io.foxit.proxy.aidl.IShadowsocksService");
                    this.unregisterCallback(ShadowsocksServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_removeListener: {
                    data.enforceInterface("io.foxit.proxy.aidl.IShadowsocksService");
                    this.removeListener(ShadowsocksServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
            }
            // Codes not listed here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ShadowsocksService {
            /**
             * When non-null, it receives any call whose transact returns false.
             */
            public static ShadowsocksService sDefaultImpl;
            /**
             * Every call transacts on this binder, and asBinder hands it out so the remote object
             * can be passed on.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public void registerCallback(ShadowsocksServiceCallback callback) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("io.foxit.proxy.aidl.IShadowsocksService");
                        // A null callback is written as a null binder, which the Stub side turns
                        // back into null.
                        _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                        // FLAG_ONEWAY with a null reply parcel returns once the call is queued, so
                        // an exception thrown by the remote method is never seen here.
                        boolean _status = this.mRemote.transact(TRANSACTION_registerCallback, _data, null, IBinder.FLAG_ONEWAY);
                        // Only a false transact with a default implementation set reroutes the
                        // call; in every other case the one-way send is the whole call.
                        if (!_status && Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().registerCallback(callback);
                            return;
                        }
                    } finally {
                        // Recycling in finally returns the parcel to its pool even when transact
                        // throws.
                        _data.recycle();
                    }
                } catch (Throwable e) {
                    // sneakyThrow never returns; the throw keyword only satisfies the compiler,
                    // while a RemoteException escapes a method that declares no checked
                    // exceptions.
                    throw sneakyThrow(e);
                }
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public int getState() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try {
                        _data.writeInterfaceToken("io.foxit.proxy.aidl.IShadowsocksService");
                        // Flags 0 make the call synchronous, so this thread waits until onTransact
                        // has filled the reply.
                        boolean _status = this.mRemote.transact(TRANSACTION_getState, _data, _reply, 0);
                        if (!_status && Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getState();
                        } else {
                            // readException rethrows an exception the remote side wrote in place
                            // of the no-exception header, so readInt runs only on a good reply.
                            _reply.readException();
                            return _reply.readInt();
                        }
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public String getLastError() throws RemoteException {
                // getLastError declares RemoteException, so it needs no sneakyThrow wrapper and
                // transact failures propagate directly, with both parcels still recycled in
                // finally.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String result;
                try {
                    _data.writeInterfaceToken("io.foxit.proxy.aidl.IShadowsocksService");
                    boolean _status = this.mRemote.transact(TRANSACTION_getLastError, _data, _reply, 0);
                    // This condition is the inverse of the fallback test used elsewhere: a true
                    // transact, or false with no default, reads the reply; only false with a
                    // default set reaches the default implementation below.
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        result = _reply.readString();
                        return result;
                    }

                    result = Stub.getDefaultImpl().getLastError();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            @Override
            public void addListener(ShadowsocksServiceCallback listener) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("io.foxit.proxy.aidl.IShadowsocksService");
                        // Same null-to-null-binder mapping as registerCallback; the listener is
                        // sent one-way under its own code.
                        _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                        boolean _status = this.mRemote.transact(TRANSACTION_addListener, _data, null, IBinder.FLAG_ONEWAY);
                        if (!_status && Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().addListener(listener);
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
            public void removeListener(ShadowsocksServiceCallback listener) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("io.foxit.proxy.aidl.IShadowsocksService");
                        _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                        // Sent one-way, so the removal is not confirmed before this method
                        // returns.
                        boolean _status = this.mRemote.transact(TRANSACTION_removeListener, _data, null, IBinder.FLAG_ONEWAY);
                        if (!_status && Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().removeListener(listener);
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
            public void unregisterCallback(ShadowsocksServiceCallback callback) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("io.foxit.proxy.aidl.IShadowsocksService");
                        _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                        // Like the other one-way calls, a false transact with no default set is
                        // silently dropped.
                        boolean _status = this.mRemote.transact(TRANSACTION_unregisterCallback, _data, null, IBinder.FLAG_ONEWAY);
                        if (!_status && Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().unregisterCallback(callback);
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
                // The cast to T is erased, so the throwable is rethrown unchanged; callers infer T
                // as RuntimeException, which keeps checked exceptions out of their signatures.
                throw (T) thrown;
            }
        }
    }
}
