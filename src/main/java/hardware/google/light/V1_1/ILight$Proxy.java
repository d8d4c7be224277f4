/*
 * HIDL client proxy for the ILight 1.1 service that turns each call into a synchronous HwParcel
 * transaction on a remote IHwBinder. The HBM SV methods use the ILight token with codes 4 and 5.
 * interfaceChain and interfaceDescriptor use the base IBase token with their own fixed codes. Each
 * call writes a request, transacts, verifies success, frees the request storage, reads the reply
 * and releases it in finally.
 */
package hardware.google.light.V1_1;

import android.os.HidlSupport;
import android.os.HwParcel;
import android.os.IHwBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Objects;

public final class ILight$Proxy implements ILight
{
	private IHwBinder mRemote;
	public ILight$Proxy(IHwBinder binder) { 
		// Fails fast here, so asBinder and hashCode never see a null binder.
		Objects.requireNonNull(binder);
		mRemote = binder;
	}

	public IHwBinder asBinder() {
		return mRemote;
	}

	/**
	 * If the descriptor call fails, the RemoteException is swallowed and a fixed label is returned
	 * instead.
	 */
	public String toString() {
		try {
			return new StringBuilder().append(interfaceDescriptor()).append("@Proxy").toString();
		}
		catch(RemoteException e) { 
		}
		return "[class or subclass of hardware.google.light@1.1::ILight]@Proxy";
	}

	public final boolean equals(Object other)
	{
		return HidlSupport.interfacesEqual(this, other);
	}
	/**
	 * Hashes by binder, so proxies over the same binder hash alike.
	 */
	public final int hashCode() {
		return asBinder().hashCode();
	}
	public int setHbmSv(boolean enabled)
			throws RemoteException {
		HwParcel request = new HwParcel();
		request.writeInterfaceToken("hardware.google.light@1.1::ILight");
		request.writeBool(enabled);
		HwParcel reply = new HwParcel();
		try {
			mRemote.transact(4, request, reply, 0);
			// verifySuccess throws if the transaction reported an error, so a failed reply is
			// never read.
			reply.verifySuccess();
			request.releaseTemporaryStorage();
			// The int status is returned unchanged; its meaning comes from the service.
			int result = reply.readInt32();
			return result;
		}
		finally
		{
			reply.release(); } 
	}
	public boolean getHbmSv() throws RemoteException {
		HwParcel request = new HwParcel();
		request.writeInterfaceToken("hardware.google.light@1.1::ILight");
		HwParcel reply = new HwParcel();
		try {
			mRemote.transact(5, request, reply, 0);
			reply.verifySuccess();
			request.releaseTemporaryStorage();
			boolean enabled = reply.readBool();
			return enabled;
		}
		finally {
			reply.release(); } 
	}
	public ArrayList<String> interfaceChain() throws RemoteException { 
		HwParcel request = new HwParcel();
		request.writeInterfaceToken("android.hidl.base@1.0::IBase");
		HwParcel reply = new HwParcel();
		try {
			// Queries the list of interface descriptors the remote object implements; asInterface
			// relies on it to accept a binder.
			mRemote.transact(256067662, request, reply, 0);
			reply.verifySuccess();
			request.releaseTemporaryStorage();
			ArrayList<String> chain = reply.readStringVector();
			return chain;
		}
		finally
		{
			reply.release(); } 
	}
	public String interfaceDescriptor() throws RemoteException { 
		HwParcel request = new HwParcel();
		request.writeInterfaceToken("android.hidl.base@1.0::IBase");
		HwParcel reply = new HwParcel();
		try {
			mRemote.transact(256136003, request, reply, 0);
			reply.verifySuccess();
			request.releaseTemporaryStorage();
			String descriptor = reply.readString();
			return descriptor;
		}
		finally {
			reply.release(); } 
	}
}
