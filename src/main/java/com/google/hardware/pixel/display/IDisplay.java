/*
 * Declares a Binder interface for reading and setting the display's HBM state and LBE state and
 * for passing it an ambient light level in lux. Callers turn an IBinder into an IDisplay through
 * Stub.asInterface. That returns the in-process object when one is registered under DESCRIPTOR,
 * and otherwise wraps the binder in a Proxy. Each Proxy method writes the interface token and its
 * arguments into a pooled Parcel and sends a transaction with a fixed code from 1 to 6. It then
 * rethrows any remote exception and reads the result, recycling both parcels on every path.
 */
package com.google.hardware.pixel.display;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDisplay extends IInterface {
    /**
     * Replacing '$' with '.' gives "com.google.hardware.pixel.display.IDisplay". The same token is
     * written by every Proxy call and looked up in asInterface, so the sending and receiving sides
     * must agree on it.
     */
    public static final java.lang.String DESCRIPTOR =
            "com$google$hardware$pixel$display$IDisplay".replace('$', '.');
    byte getHbmState() throws RemoteException;
    boolean isHbmSupported() throws RemoteException;
    boolean isLbeSupported() throws RemoteException;
    void setHbmState( byte state) throws RemoteException;
    void setLbeAmbientLight( int lux) throws RemoteException;
    void setLbeState( byte state) throws RemoteException;
    abstract public static class Stub extends Binder implements IDisplay {
        /**
         * A null binder gives null. A same-process object is returned directly, so its calls skip
         * marshalling. Otherwise a new Proxy is built on every call.
         */
        public static com.google.hardware.pixel.display.IDisplay asInterface(android.os.IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // An object registered under this descriptor that does not implement IDisplay falls
            // through to a Proxy instead of failing the cast.
            if (localInterface != null && (localInterface instanceof com.google.hardware.pixel.display.IDisplay)) {
                return (com.google.hardware.pixel.display.IDisplay)localInterface;
            }
            return new Proxy(binder);
        }
        private static class Proxy implements com.google.hardware.pixel.display.IDisplay {
            private android.os.IBinder mRemote;
            private int mCachedVersion = -1;
            private String mCachedHash = "-1";
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }
            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }
            
            @Override
            public boolean isHbmSupported() throws RemoteException {
                // Parcels come from a pool. The finally block recycles both of them even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain(asBinder());
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous, waiting for the reply. Codes 1 to 6
                    // identify the methods in the order shown, and the receiver must use the same
                    // numbering.
                    boolean _status = mRemote.transact(1, _data, _reply, 0);
                    // transact returns false when the receiver does not handle the code, and that
                    // case becomes a RemoteException.
                    if (!_status) {
                        throw new RemoteException("Method isHbmSupported is unimplemented.");
                    }
                    // This must run before the result is read: it consumes the reply's status and
                    // rethrows any exception raised on the remote side.
                    _reply.readException();
                    boolean _result = _reply.readBoolean();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setHbmState( byte state) throws RemoteException {
                Parcel _data = Parcel.obtain(asBinder());
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The state is written as a single byte directly after the token, which is the
                    // position the receiver reads it from.
                    _data.writeByte(state);
                    boolean _status = mRemote.transact(2, _data, _reply, 0);
                    if (!_status) {
                        throw new RemoteException("Method setHbmState is unimplemented.");
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            
            @Override
            public byte getHbmState() throws RemoteException {
                Parcel _data = Parcel.obtain(asBinder());
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(3, _data, _reply, 0);
                    if (!_status) {
                        throw new RemoteException("Method getHbmState is unimplemented.");
                    }
                    _reply.readException();
                    // The reply carries the state as one byte, read after the status.
                    byte _result = _reply.readByte();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            
            @Override
            public boolean isLbeSupported() throws RemoteException {
                Parcel _data = Parcel.obtain(asBinder());
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(4, _data, _reply, 0);
                    if (!_status) {
                        throw new RemoteException("Method isLbeSupported is unimplemented.");
                    }
                    _reply.readException();
                    // A whole int is read, and any nonzero value counts as supported. For example,
                    // a reply of 2 gives true and a reply of 0 gives false.
                    boolean _result = (0 != _reply.readInt());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            
            @Override
            public void setLbeState( byte state) throws RemoteException {
                Parcel _data = Parcel.obtain(asBinder());
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(state);
                    boolean _status = mRemote.transact(5, _data, _reply, 0);
                    if (!_status) {
                        throw new RemoteException("Method setLbeState is unimplemented.");
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            
            @Override
            public void setLbeAmbientLight( int lux) throws RemoteException {
                Parcel _data = Parcel.obtain(asBinder());
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The lux value is sent unchanged as a 32-bit int, with no range check, so
                    // negative values pass through as they are.
                    _data.writeInt(lux);
                    boolean _status = mRemote.transact(6, _data, _reply, 0);
                    if (!_status) {
                        throw new RemoteException("Method setLbeAmbientLight is unimplemented.");
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

    }

}
