/*
 * No-op base for the callbacks SimpleIAP sends on load, purchase, consume and restore outcomes;
 * subclasses override only the events they need.
 */
package com.belvevik.simpleiap;

import java.util.List;

public class SimpleIAPDelegate {
	public void productsLoaded(List<IAPProduct> products) { }
	public void loadProductsFailed() { }
	public void productPurchased(String productID) { }
	public void purchaseProductFailed(String productID) { }
	public void purchaseConsumed(String productID) { }
	public void consumePurchaseFailed(String productID) { }
	public void purchasesRestored() { }
	public void restorePurchasesFailed() { }
}
