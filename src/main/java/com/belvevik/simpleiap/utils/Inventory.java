/*
 * Collects what one query found: SkuDetails in the order the store listed them, and purchases in a
 * map keyed by SKU. A second purchase with the same SKU replaces the first, and erasePurchase
 * makes hasPurchase false for that SKU.
 */
package com.belvevik.simpleiap.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the details of the listed products and the verified purchases,
 * keyed by SKU.
 */
public class Inventory {
	private final List<SkuDetails> mSkus = new ArrayList<SkuDetails>();
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
	
	public List<SkuDetails> getAllSkus() {
		// Returns the live list itself, so any change the caller makes shows up here.
		return mSkus;
	}
	
	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}
	
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
	
	public void erasePurchase(String sku) {
		mPurchases.remove(sku);
	}
	
	public void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
	
	void addSkuDetails(SkuDetails details) {
		mSkus.add(details);
	}
}
