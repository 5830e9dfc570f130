/*
 * Checks that a consume succeeds only for a purchase that SimpleIAP has loaded and the store still
 * owns. Before SimpleIAP is initialized, the store is started and handed a noads purchase signed
 * with the game's own key. Only the order of calls then decides each outcome, and two consumes of
 * that purchase give exactly one success.
 */
package com.belvevik.simpleiap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.StoreBillingService;
import com.belvevik.example.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleIAPConsumeTest {
	@Test
	public void consumesOnlyWhatIsOwned() throws Exception {
		UnityGame.GameActivity activity = Robolectric.buildActivity(UnityGame.GameActivity.class).setup().get();
		StoreBillingService store = UnityGame.startStore(activity);
		IAPEvents iap = new IAPEvents();
		String noads = IAPEvents.purchaseData("noads", "noads-token");
		store.own(noads, IAPEvents.sign(iap.keys.getPrivate(), noads));
		SimpleIAP.setDelegate(iap);
		SimpleIAP.initialize(activity, iap.publicKey());
		
		// Made before loadProducts, this consume fails even though the store owns noads.
		SimpleIAP.consumePurchase("noads", null, null);
		SimpleIAP.loadProducts(Arrays.asList(new IAPProduct("coins", true), new IAPProduct("noads", false)));
		iap.events.await("purchasesRestored");
		// coins was never owned, so its consume fails.
		SimpleIAP.consumePurchase("coins", null, null);
		assertEquals(Arrays.asList("consumePurchaseFailed noads", "productsLoaded", "productPurchased noads", "purchasesRestored",
				"consumePurchaseFailed coins"), iap.events);
		
		// Two consumes of one purchase, in either order: the store consumes it once.
		iap.events.clear();
		SimpleIAP.consumePurchase("noads", null, null);
		SimpleIAP.consumePurchase("noads", null, null);
		iap.events.await("consumePurchaseFailed noads");
		iap.events.await("purchaseConsumed noads");
		// Two events only: StoreBillingService.consumePurchase removes the token on its first
		// call, so any later call for that token answers ITEM_NOT_OWNED.
		assertEquals(2, iap.events.size());
	}
}
