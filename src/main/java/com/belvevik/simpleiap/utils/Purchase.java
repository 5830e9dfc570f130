/*
 * Pairs a product SKU with its store token; the token is null when the purchase flow failed.
 */
package com.belvevik.simpleiap.utils;

/**
 * One purchase of a product. A failed purchase flow carries only its SKU, without a token.
 */
public class Purchase {
	private final String mSku;
	final String mToken;
	
	Purchase(String sku, String token) {
		mSku = sku;
		mToken = token;
	}
	
	public String getSku() {
		return mSku;
	}
}
