// Stand-in for com.android.vending.billing.IMarketBillingService, the market billing service's
// AIDL interface, in the Java form AIDL generates, cut to what AppBillingControl calls. Only a
// binder in the same process (MarketBillingServiceStandIn's) is supported.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
    public static abstract class Stub extends Binder implements IMarketBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMarketBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IMarketBillingService) ? (IMarketBillingService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public Bundle sendBillingRequest(Bundle bundle) throws RemoteException;
}
