package com.melmevik.Serko;

import com.android.vending.billing.IInAppBillingService;
import com.melmevik.Serko.server.ApiServer;
import com.melmevik.Serko.util.CacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Test helper, the base of the app's test classes: each test runs against the API replacement on a
 * prepared device, and ends with the server stopped and the store unpaid again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRunner.startServer();
        AppRunner.prepareDevice();
        freshProcess();
    }

    /** What a new process starts with: the app's in-memory caches are empty (statics outlive a Robolectric test). */
    private static void freshProcess() {
        CacheUtils.bookings = null;
        CacheUtils.conciergeCardsResponse = null;
        CacheUtils.travelProfile = null;
        AppApplication.setBookingsResponse(null);
        AppApplication.setConciergeCardsResponse(null);
        AppApplication.forceTripUpdate = false;
        AppApplication.forceBookingUpdate = false;
        // no screen of an earlier test is showing the cards
        AppApplication.alarmAppContext = null;
    }

    @After
    public void stopServer() {
        IInAppBillingService.Store.purchasedSkus.clear();
        // Static too: the next app start reads the store again only once its looper runs.
        AppApplication.isPremiumSubscriber = false;
        if (server != null) server.stop();
    }
}
