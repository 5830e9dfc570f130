/*
 * Buys products end to end: buy arms one sale in the store, asks SimpleIAP to purchase, and hands
 * the buy intent back to onActivityResult as the game would. Two sales of the consumable give two
 * purchase-and-consume pairs, each with its own token. A sale signed with a foreign key pair is
 * refused and leaves noads unpurchased.
 */
package com.belvevik.simpleiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.StoreBillingService;
import com.belvevik.example.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleIAPPurchaseTest {
	private UnityGame.GameActivity activity;
	private StoreBillingService store;
	private IAPEvents iap;
	
	/**
	 * The store's buy intent carries the purchase data and signature itself, so returning it as
	 * the result data stands for the buy screen's answer. The request code is the one SimpleIAP
	 * used when it started the intent sender.
	 */
	private void buy(String sku, String token, PrivateKey key) throws Exception {
		String purchase = IAPEvents.purchaseData(sku, token);
		store.sell(purchase, IAPEvents.sign(key, purchase));
		iap.events.clear();
		SimpleIAP.purchaseProduct(sku);
		// The store's buy screen answers, and the game forwards the answer.
		SimpleIAP.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
				shadowOf(activity).getNextStartedActivity());
	}
	
	@Test
	public void purchasesArePaidVerifiedAndConsumed() throws Exception {
		activity = Robolectric.buildActivity(UnityGame.GameActivity.class).setup().get();
		store = UnityGame.startStore(activity);
		iap = new IAPEvents();
		SimpleIAP.setDelegate(iap);
		SimpleIAP.initialize(activity, iap.publicKey());
		SimpleIAP.loadProducts(Arrays.asList(new IAPProduct("coins", true), new IAPProduct("noads", false)));
		iap.events.await("purchasesRestored");
		
		iap.events.clear();
		// No sale is armed, so the store's getBuyIntent answers ERROR and the purchase fails.
		SimpleIAP.purchaseProduct("noads");
		iap.events.await("purchaseProductFailed noads");
		
		// Each sale of the consumable is a new purchase, consumed before it is reported.
		for(String token : new String[] { "first-sale", "second-sale" }) {
			buy("coins", token, iap.keys.getPrivate());
			iap.events.await("purchaseConsumed coins");
			assertEquals(Arrays.asList("productPurchased coins", "purchaseConsumed coins"), iap.events);
		}
		
		buy("noads", "forged-sale", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		assertEquals(Arrays.asList("purchaseProductFailed noads"), iap.events);
		assertFalse(SimpleIAP.getProduct("noads").isPurchased);
	}
}
