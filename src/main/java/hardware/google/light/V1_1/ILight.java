/*
 * Declares the ILight 1.1 HIDL interface and the static helpers that turn an IHwBinder into an
 * ILight. A local implementation in the same process is returned directly. A remote binder is
 * wrapped in a proxy and accepted only if its reported interface chain names this interface.
 */
package hardware.google.light.V1_1;

import android.os.HwBinder;
import android.os.IHwBinder;
import android.os.IHwInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;

public interface ILight extends IHwInterface {

	public abstract boolean getHbmSv() throws RemoteException;
	public abstract ArrayList<String> interfaceChain() throws RemoteException;
	public abstract int setHbmSv(boolean enabled) throws RemoteException;

	static ILight asInterface(IHwBinder binder) {

		// A null binder yields null instead of an exception.
		if (binder == null)
			return null;

		IHwInterface localInterface = binder.queryLocalInterface(
				"hardware.google.light@1.1::ILight");

		// A local object registered under the descriptor but not implementing ILight falls through
		// to the remote check.
		if ((localInterface != null)
				&& ((localInterface instanceof ILight)))
			return (ILight) localInterface;

		ILight proxy = new ILight$Proxy(binder);

		// Accept the remote binder only if it reports this interface in its chain
		try {
			Iterator<String> iterator = proxy.interfaceChain().iterator();
			while (iterator.hasNext()) {
				String descriptor = iterator.next();
				if (descriptor
						.equals("hardware.google.light@1.1::ILight"))
					return proxy;
			}
		} catch (RemoteException e) {
		}
		// Reached when the chain lacks the descriptor or the chain query throws; callers must
		// handle null.
		return null;
	}

	static ILight getService(String serviceName) throws RemoteException {

		return asInterface(HwBinder.getService("hardware.google.light@1.1::ILight", serviceName));
	}

	static ILight getService() throws RemoteException {

		// Looks up the service instance registered under the name "default".
		return getService("default");
	}
}
