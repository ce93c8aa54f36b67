// Stand-in for Google Play's in-app billing service interface (com.android.vending.billing.IInAppBillingService); Play billing is not served here.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The billing service the app binds to. Only a service in the same process (one a test registers)
 * can answer; the Play Store's own binder is not understood, so with no such service there is no
 * billing and nothing is ever bought.
 */
public interface IInAppBillingService extends IInterface {

    /** A Bundle with RESPONSE_CODE and, when that is 0, a BUY_INTENT PendingIntent. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no onTransact and no Proxy, so it can neither
     * answer nor make a call across processes.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The in-process service behind the binder, or null when there is none. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
