// Stand-in for the market app's billing service (bound with the action
// "com.android.vending.billing.MarketBillingService.BIND"). Billing is supported, but no purchase is
// ever paid: each purchase request is answered RESULT_OK with a purchase page (a broadcast nobody
// handles), then a RESPONSE_CODE broadcast with RESULT_USER_CANCELED for its request id. Nothing in the
// app can change that: only test code in this package (PaidForTest) sets sPaid; then that broadcast
// carries RESULT_OK.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class MarketBillingServiceStandIn extends Service {
    // Ordinals of the market's response codes, in the order AppBillingConsts.ResponseCode keeps them.
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;

    static volatile boolean sPaid = false;
    private static long sNextRequestId = 1;

    private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            return answer(request);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private Bundle answer(Bundle request) {
        final boolean paid = sPaid;
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
            final long requestId;
            synchronized (MarketBillingServiceStandIn.class) {
                requestId = sNextRequestId++;
            }
            response.putLong("REQUEST_ID", requestId);
            // The purchase page: a broadcast nobody handles.
            Intent page = new Intent("com.android.vending.billing.MarketBillingServiceStandIn.PURCHASE_PAGE");
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(this, 0, page, PendingIntent.FLAG_IMMUTABLE));
            // Posted, so the caller has stored the request id before the answer arrives.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Intent result = new Intent("com.android.vending.billing.RESPONSE_CODE");
                    result.setPackage(getPackageName());
                    result.putExtra("request_id", requestId);
                    result.putExtra("response_code", paid ? RESULT_OK : RESULT_USER_CANCELED);
                    sendBroadcast(result);
                }
            });
        }
        return response;
    }
}
