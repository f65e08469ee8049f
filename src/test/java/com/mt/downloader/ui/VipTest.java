/*
 * Opens VipActivity the way the main screen does, through the fl_type header button, with the real
 * billing library, which cannot reach a billing service under Robolectric and reports it as
 * unavailable. The first test checks that this error reaches the screen when products are loaded,
 * when pay is pressed and when purchases are checked. The second sends the purchases-updated
 * broadcast the library listens for and expects the user to stop being ad-eligible. The @Before
 * hook clears BillingManager.billingClient so each test connects anew.
 */
package com.mt.downloader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import app.util.BillingManager;
import app.util.PremiumStatus;

import com.fbtake.downloader.R;
import com.mt.downloader.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The premium screen against the real billing library, which finds no billing service here.
 */
@RunWith(RobolectricTestRunner.class)
public class VipTest {

    /**
     * Robolectric's application for the current test, used to read the intent the main screen
     * starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshBillingClient() {
        // The client is a process-wide static; each test runs in a new application.
        BillingManager.billingClient = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fl_type click must start VipActivity, and its intent is used to build the activity so it
     * gets the same extras.
     */
    private VipActivity openFromMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fl_type).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), intent.getComponent().getClassName());
        VipActivity activity = Robolectric.buildActivity(VipActivity.class, intent).setup().get();
        // Lets the billing connection attempt finish and post its error to the screen.
        idle();
        return activity;
    }

    @Test
    public void showsTheBillingErrorAndPayAndCheckRun() {
        VipActivity activity = openFromMainScreen();
        TextView errorTv = activity.findViewById(R.id.tv_error);
        assertEquals(View.VISIBLE, errorTv.getVisibility());
        assertEquals("Billing service unavailable on device.", errorTv.getText().toString());
        // No product rows are added because the product list never loads.
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.ll_goods)).getChildCount());

        // Pay with nothing to buy asks for the products again; check asks for purchases.
        errorTv.setText("");
        // The error text was cleared first, so its return proves that pay asked for the products
        // again.
        activity.findViewById(R.id.btn_pay).performClick();
        idle();
        assertEquals("Billing service unavailable on device.", errorTv.getText().toString());
        // Reset so the latest toast can only come from the check button.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_check).performClick();
        idle();
        assertEquals("Billing service unavailable on device.", ShadowToast.getTextOfLatestToast());
        // Failed billing calls leave the user ad-eligible.
        assertTrue(PremiumStatus.isAdEligible());
    }

    @Test
    public void onlyAPurchaseFromBillingMakesThePremiumUser() {
        VipActivity activity = openFromMainScreen();
        assertTrue(PremiumStatus.isAdEligible());
        // Play reports a finished purchase to the library, which hands it to the app's listener.
        Intent update = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        // Response code 0 is the billing library's OK code, so the update is taken as successful.
        update.putExtra("RESPONSE_CODE", 0);
        // The purchase JSON and its signature go under the extra keys the library reads for a
        // purchase update.
        update.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"packageName\":\"com.fbtake.downloader\","
                + "\"productId\":\"2020052409\",\"purchaseState\":0,\"purchaseToken\":\"token-1\","
                + "\"acknowledged\":false,\"autoRenewing\":false}");
        update.putExtra("INAPP_DATA_SIGNATURE", "sig");
        // Sent while VipActivity is open, when the library's receiver is registered for this
        // action.
        activity.sendBroadcast(update);
        idle();
        // The reported purchase makes the user premium, so ads are no longer offered.
        assertFalse(PremiumStatus.isAdEligible());
    }
}
