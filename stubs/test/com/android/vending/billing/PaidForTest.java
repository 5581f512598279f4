// Test code only: switches the billing service stand-in (MarketBillingServiceStandIn) to answer
// purchases paid. Compiled with the tests, never with the app.
package com.android.vending.billing;

public final class PaidForTest {
    private PaidForTest() {
    }

    public static void set(boolean paid) {
        MarketBillingServiceStandIn.sPaid = paid;
    }
}
