/*
 * Reads one product from the store's JSON details. A missing productId throws JSONException, while
 * a missing title, description or price becomes an empty string.
 */
package com.belvevik.simpleiap.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from the store's JSON details.
 */
public class SkuDetails {
	private final String mSku;
	private final String mTitle;
	private final String mDescription;
	private final String mPrice;
	
	SkuDetails(String json) throws JSONException {
		JSONObject details = new JSONObject(json);
		mSku = details.getString("productId");
		mTitle = details.optString("title");
		mDescription = details.optString("description");
		// The price stays the store's formatted text, such as 0.99 EUR, not a number.
		mPrice = details.optString("price");
	}
	
	public String getSku() { return mSku; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
	public String getPrice() { return mPrice; }
}
