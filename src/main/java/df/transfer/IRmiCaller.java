/*
 * Remote contract that RmiCaller exports and RmiClient looks up to carry one request per call.
 */
package df.transfer;

import java.rmi.Remote;
import java.rmi.RemoteException;

interface IRmiCaller extends Remote {
	Object call(Object dataToSend) throws RemoteException;
}
