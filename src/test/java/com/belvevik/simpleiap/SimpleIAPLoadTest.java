/*
 * Runs SimpleIAP through three stages. Before initialize, each call reports its failure, and after
 * initialize but before a store is started, loading fails. Once the store is started, loading
 * gives the catalogue's details and only those owned purchases whose signatures verify with the
 * game's public key. An owned consumable is consumed, and both of its events arrive before the
 * list is compared.
 */
package com.belvevik.simpleiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.vending.billing.StoreBillingService;
import com.belvevik.example.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimpleIAPLoadTest {
	@Test
	public void loadsTheStoresProductsAndReportsOnlyVerifiedPurchases() throws Exception {
		UnityGame.GameActivity activity = Robolectric.buildActivity(UnityGame.GameActivity.class).setup().get();
		List<IAPProduct> products = Arrays.asList(new IAPProduct("coins", true), new IAPProduct("noads", false));
		IAPEvents iap = new IAPEvents();
		SimpleIAP.setDelegate(iap);
		// No await comes before the assertion below, so these three failures are reported before
		// each call returns.
		SimpleIAP.loadProducts(products);
		SimpleIAP.initialize(activity, iap.publicKey());
		SimpleIAP.restorePurchases();
		SimpleIAP.purchaseProduct("noads");
		assertEquals(Arrays.asList("loadProductsFailed", "restorePurchasesFailed", "purchaseProductFailed noads"), iap.events);
		
		// No billing service yet: the setup fails.
		iap.events.clear();
		SimpleIAP.loadProducts(products);
		iap.events.await("loadProductsFailed");
		
		StoreBillingService store = UnityGame.startStore(activity);
		String coins = IAPEvents.purchaseData("coins", "coins-token");
		store.own(coins, IAPEvents.sign(iap.keys.getPrivate(), coins));
		String noads = IAPEvents.purchaseData("noads", "noads-token");
		// A fresh key pair signs this purchase, so its signature cannot verify with the game's
		// public key.
		store.own(noads, IAPEvents.sign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate(), noads));
		iap.events.clear();
		SimpleIAP.loadProducts(products);
		iap.events.await("purchaseConsumed coins");
		// The owned consumable is reported once its consume succeeded; noads' signature is not the game's.
		assertEquals(Arrays.asList("productsLoaded", "purchasesRestored", "productPurchased coins", "purchaseConsumed coins"), iap.events);
		IAPProduct product = SimpleIAP.getProduct("noads");
		assertEquals(Arrays.asList("No Ads", "Removes the ads", "2.99 EUR"), Arrays.asList(product.title, product.description, product.price));
		// The store lists the forged noads purchase, yet the product stays unpurchased.
		assertFalse(product.isPurchased);
		
		iap.events.clear();
		SimpleIAP.restorePurchases();
		iap.events.await("purchasesRestored");
		// Only purchasesRestored is left: consuming coins removed it from the store, and noads
		// still fails verification.
		assertEquals(Arrays.asList("purchasesRestored"), iap.events);
	}
}
