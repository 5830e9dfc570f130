/*
 * Answers the v3 calls from an in-memory catalogue and owned purchases; a sale becomes owned as
 * soon as its buy intent is made.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's billing service, which no machine here has. The host gives it the
 * product catalogue and binds it under the billing action. Every purchase is answered unpaid: no
 * purchase is made and the buy answer fails. It owns nothing and signs nothing: only a test's own
 * call gives it an owned purchase (own) or a sale (sell), with data and a signature that the test
 * made with its own key pair.
 */
public class StoreBillingService extends IInAppBillingService.Stub {
	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ERROR = 6;
	private static final int ITEM_NOT_OWNED = 8;
	private final Context context;
	private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	// Owned purchases by token: {SKU, purchase data, signature}
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private String[] sale;
	
	public StoreBillingService(Context context) {
		this.context = context;
	}
	
	public void addProduct(String sku, String title, String description, String price) throws JSONException {
		// The details hold only productId, type, title, description and price; the Play Store's
		// also carry price_amount_micros and price_currency_code.
		catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
				.put("title", title).put("description", description).put("price", price).toString());
	}
	
	/**
	 * For tests only: the store holds this purchase as owned.
	 */
	public synchronized void own(String purchaseData, String signature) throws JSONException {
		JSONObject purchase = new JSONObject(purchaseData);
		owned.put(purchase.getString("purchaseToken"), new String[] { purchase.getString("productId"), purchaseData, signature });
	}
	
	/**
	 * For tests only: the next buy of this purchase's product is paid, and the buy screen answers
	 * with this purchase.
	 */
	public synchronized void sell(String purchaseData, String signature) {
		sale = new String[] { purchaseData, signature };
	}
	
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only version 3 with type inapp answers OK here; the Play Store also supports subs.
		return (apiVersion == 3 && "inapp".equals(type)) ? OK : BILLING_UNAVAILABLE;
	}
	
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for(String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if(catalogue.containsKey(sku)) {
				details.add(catalogue.get(sku));
			}
		}
		Bundle answer = answer(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}
	
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		try {
			if(sale == null || !sku.equals(new JSONObject(sale[0]).getString("productId"))) {
				return answer(ERROR);
			}
			own(sale[0], sale[1]);
		} catch(JSONException e) {
			return answer(ERROR);
		}
		
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("RESPONSE_CODE", OK)
				.putExtra("INAPP_PURCHASE_DATA", sale[0])
				.putExtra("INAPP_DATA_SIGNATURE", sale[1]);
		sale = null;
		Bundle answer = answer(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}
	
	/**
	 * Ignores continuationToken and type, and never pages.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> purchaseData = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for(String[] purchase : owned.values()) {
			skus.add(purchase[0]);
			purchaseData.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle answer = answer(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}
	
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return (owned.remove(purchaseToken) != null) ? OK : ITEM_NOT_OWNED;
	}
	
	private static Bundle answer(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}
