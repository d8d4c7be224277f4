/*
 * Client-side binder proxy that sends each IDisplay call as one synchronous transaction on a
 * remote binder. It covers HBM and LBE support queries, state setters and getters, and an
 * ambient-light input. Every method follows the same order: obtain a request and a reply Parcel,
 * write the interface token and then any argument, transact with a fixed code, let readException
 * rethrow a remote failure, read the result, and recycle both parcels in finally.
 */
package com.google.hardware.pixel.display;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IDisplay$Stub$Proxy implements IDisplay
{
    /**
     * Target of every transaction; asBinder returns it, so Parcel.obtain(asBinder()) ties each
     * request parcel to this binder.
     */
    private IBinder mRemote;
    private int mCachedVersion = -1;
    private String mCachedHash = "-1";
    
    IDisplay$Stub$Proxy(IBinder iBinder) {
        this.mRemote = iBinder;
    }
    
    @Override
    public IBinder asBinder() {
        return this.mRemote;
    }
    
    @Override
    public boolean isHbmSupported() throws RemoteException {
        boolean supported = false;
        Parcel vendorOut = Parcel.obtain(this.asBinder());
        Parcel vendorIn = Parcel.obtain();
        try {
            // The token must come first so the receiving stub can check which interface the call
            // is meant for.
            vendorOut.writeInterfaceToken(IDisplay.DESCRIPTOR);
            // A false return means the remote side did not handle this code; it becomes a
            // RemoteException instead of a default false result.
            if (!this.mRemote.transact(1, vendorOut, vendorIn, 0)) {
                throw new RemoteException("Method isHbmSupported is unimplemented.");
            }
            // readException must run before any result is read, because it consumes the reply
            // header and throws if the remote side reported an exception.
            vendorIn.readException();
            supported = vendorIn.readBoolean();
            return supported;
        } finally {
            vendorIn.recycle();
            vendorOut.recycle();
        }
    }
    
    @Override
    public void setHbmState(byte state) throws RemoteException {
        Parcel vendorOut = Parcel.obtain(this.asBinder());
        Parcel vendorIn = Parcel.obtain();
        try {
            vendorOut.writeInterfaceToken(IDisplay.DESCRIPTOR);
            // The argument follows the token as one byte, and its position must match what the
            // remote stub reads.
            vendorOut.writeByte(state);
            if (!this.mRemote.transact(2, vendorOut, vendorIn, 0)) {
                throw new RemoteException("Method setHbmState is unimplemented.");
            }
            // The reply has no payload, but readException still surfaces a failure reported by the
            // remote side.
            vendorIn.readException();
        } finally {
            vendorIn.recycle();
            vendorOut.recycle();
        }
    }
    
    @Override
    public byte getHbmState() throws RemoteException {
        byte state = 0;
        Parcel vendorOut = Parcel.obtain(this.asBinder());
        Parcel vendorIn = Parcel.obtain();
        try {
            vendorOut.writeInterfaceToken(IDisplay.DESCRIPTOR);
            if (!this.mRemote.transact(3, vendorOut, vendorIn, 0)) {
                throw new RemoteException("Method getHbmState is unimplemented.");
            }
            vendorIn.readException();
            // The byte is passed through as read, with no check against a range of valid states.
            state = vendorIn.readByte();
            return state;
        } finally {
            vendorIn.recycle();
            vendorOut.recycle();
        }
    }
    
    @Override
    public boolean isLbeSupported() throws RemoteException {
        boolean supported = false;
        Parcel vendorOut = Parcel.obtain(this.asBinder());
        Parcel vendorIn = Parcel.obtain();
        try {
            vendorOut.writeInterfaceToken(IDisplay.DESCRIPTOR);
            if (!this.mRemote.transact(4, vendorOut, vendorIn, 0)) {
                throw new RemoteException("Method isLbeSupported is unimplemented.");
            }
            vendorIn.readException();
            supported = vendorIn.readBoolean();
            return supported;
        } finally {
            vendorIn.recycle();
            vendorOut.recycle();
        }
    }
    
    @Override
    public void setLbeState(byte state) throws RemoteException {
        Parcel vendorOut = Parcel.obtain(this.asBinder());
        Parcel vendorIn = Parcel.obtain();
        try {
            vendorOut.writeInterfaceToken(IDisplay.DESCRIPTOR);
            vendorOut.writeByte(state);
            if (!this.mRemote.transact(5, vendorOut, vendorIn, 0)) {
                throw new RemoteException("Method setLbeState is unimplemented.");
            }
            vendorIn.readException();
        } finally {
            vendorIn.recycle();
            vendorOut.recycle();
        }
    }
    
    @Override
    public void setLbeAmbientLight(int ambientLight) throws RemoteException {
        Parcel vendorOut = Parcel.obtain(this.asBinder());
        Parcel vendorIn = Parcel.obtain();
        try {
            vendorOut.writeInterfaceToken(IDisplay.DESCRIPTOR);
            // The ambient light value is written as a 32-bit int, exactly as the caller passed it.
            vendorOut.writeInt(ambientLight);
            if (!this.mRemote.transact(6, vendorOut, vendorIn, 0)) {
                throw new RemoteException("Method setLbeAmbientLight is unimplemented.");
            }
            vendorIn.readException();
        } finally {
            vendorIn.recycle();
            vendorOut.recycle();
        }
    }
}
