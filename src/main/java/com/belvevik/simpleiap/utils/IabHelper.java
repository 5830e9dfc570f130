/*
 * Runs in-app purchases against the store's billing service. startSetup binds the service and sets
 * mSetupDone from isBillingSupported. queryInventoryAsync and consumeAsync call the service on a
 * new thread and post their listener to the UI thread. launchPurchaseFlow keeps its listener, SKU
 * and request code until handleActivityResult or flagEndAsync clears them, so only one purchase
 * can wait at a time. Purchases reach a listener or an Inventory only after verifiedPurchase
 * accepts their signature, and a failed flow still reports a Purchase that holds just the SKU.
 */
package com.belvevik.simpleiap.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service, version 3. Setup binds the service; queries and
 * consumes run on a thread of their own and report on the UI thread; a purchase opens the store's
 * buy screen, whose answer comes back through handleActivityResult. A purchase counts only when its
 * signature verifies with the public key given to the constructor.
 */
public class IabHelper {
	/**
	 * Codes the service returns. BILLING_RESPONSE_RESULT_ERROR also stands for local failures
	 * here, such as exceptions or a result Intent that is null.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final String TAG = "IabHelper";
	/**
	 * Passed to every service call; setup fails unless the service supports this version for
	 * in-app items.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Key of the response code, both in the service's Bundles and in the purchase result Intent.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}
	
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}
	
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}
	
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
	
	/**
	 * True only from a connection whose isBillingSupported answered OK until a disconnect. It is
	 * public and writable.
	 */
	public boolean mSetupDone = false;
	private final Activity mActivity;
	private final String mBase64PublicKey;
	private boolean mDebugLogging = false;
	private IInAppBillingService mService;
	// The purchase flow that waits for its activity result; no listener while none does.
	private OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * These two are meaningful only while mPurchaseListener is set; handleActivityResult matches
	 * incoming results against mPurchaseRequestCode.
	 */
	private String mPurchaseSku;
	private int mPurchaseRequestCode;
	
	public IabHelper(Activity activity, String base64PublicKey) {
		mActivity = activity;
		mBase64PublicKey = base64PublicKey;
	}
	
	public void enableDebugLogging(boolean enable) {
		mDebugLogging = enable;
	}
	
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// asInterface gives null for a null binder. In that case response stays
				// BILLING_UNAVAILABLE and setup fails.
				mService = IInAppBillingService.Stub.asInterface(binder);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if(mService != null) {
						response = mService.isBillingSupported(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch(RemoteException e) {
					// A RemoteException leaves response at BILLING_UNAVAILABLE, so it is reported
					// like an unsupported service.
					logDebug("Billing service failed: " + e);
				}
				// Any code but OK leaves setup undone, and the listener hears in every case.
				mSetupDone = (response == BILLING_RESPONSE_RESULT_OK);
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing v3 is not supported."));
			}
			
			// Once disconnected, mService is null, so mSetupDone goes false with it.
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
				mSetupDone = false;
			}
		};
		
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// A false return means nothing matched the Intent. The listener then hears at once, on the
		// calling thread, and no connection callback follows.
		if(!mActivity.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
		}
	}
	
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener) {
		// Service calls can block, so they run off the calling thread. The Inventory is filled
		// there and reaches the listener only after that thread has finished with it.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try {
					response = queryPurchases(inventory);
					// Details are fetched only when the purchases came back OK and the caller
					// asked for them; otherwise the inventory holds purchases alone.
					if(response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inventory, skus);
					}
				} catch(RemoteException | JSONException e) {
					logDebug("Inventory query failed: " + e);
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				
				final IabResult result = new IabResult(response, "Inventory query.");
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Throws IllegalStateException while another purchase flow waits for its result.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// The check comes before any service call, so a second purchase never reaches the store
		// while one is pending.
		if(mPurchaseListener != null) {
			throw new IllegalStateException("A purchase flow is in progress for " + mPurchaseSku + ".");
		}
		
		int response;
		try {
			Bundle buyAnswer = mService.getBuyIntent(API_VERSION, activity.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			response = buyAnswer.getInt(RESPONSE_CODE);
			if(response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent buyIntent = buyAnswer.getParcelable("BUY_INTENT");
				// State is saved only on OK, just before the buy screen starts, so
				// handleActivityResult has a flow to finish.
				mPurchaseListener = listener;
				mPurchaseSku = sku;
				mPurchaseRequestCode = requestCode;
				// The store's answer arrives in the activity's onActivityResult under requestCode,
				// and the host forwards it to handleActivityResult.
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch(RemoteException | IntentSender.SendIntentException e) {
			logDebug("Could not start the purchase flow: " + e);
			// If starting the screen throws after the state was saved, this clears it so the next
			// purchase is not refused.
			flagEndAsync();
			response = BILLING_RESPONSE_RESULT_ERROR;
		}
		// Reached on a non-OK code or an exception, and reported synchronously. For example, code
		// 3 for noads gives a failure with code 3 and a Purchase for noads with a null token; an
		// exception gives code 6.
		listener.onIabPurchaseFinished(new IabResult(response, "Could not buy " + sku + "."), new Purchase(sku, null));
	}
	
	/**
	 * Ends the pending purchase flow, so that the next one can start.
	 */
	public void flagEndAsync() {
		// mPurchaseRequestCode is left as it is, but it only matters while a listener is set.
		mPurchaseListener = null;
		mPurchaseSku = null;
	}
	
	/**
	 * Finishes the purchase flow started with requestCode; other results are ignored.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if(mPurchaseListener == null || requestCode != mPurchaseRequestCode) {
			return;
		}
		// The listener and SKU are copied and the flow is cleared before reporting, so the
		// listener may start a new purchase from its callback without hitting the in-progress
		// check.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		String sku = mPurchaseSku;
		flagEndAsync();
		
		// A null Intent, or one without the extra, counts as ERROR.
		int response = (data == null) ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
		Purchase purchase = null;
		// Both the activity result and the store's code must be OK, so a screen closed with
		// RESULT_CANCELED fails even with code 0.
		if(resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		}
		
		if(purchase != null) {
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase successful."), purchase);
		} else {
			// An OK code whose data did not verify becomes ERROR, so isFailure holds on every path
			// that lacks a verified Purchase.
			if(response == BILLING_RESPONSE_RESULT_OK) { response = BILLING_RESPONSE_RESULT_ERROR; }
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase of " + sku + " failed or not verified."), new Purchase(sku, null));
		}
	}
	
	/**
	 * Runs on a new thread and hands the listener the same Purchase object it was given, on the UI
	 * thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					response = mService.consumePurchase(API_VERSION, mActivity.getPackageName(), purchase.mToken);
				} catch(RemoteException e) {
					logDebug("Consume failed: " + e);
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				
				final IabResult result = new IabResult(response, "Consume of " + purchase.getSku() + ".");
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Pages through owned items: each call returns a batch and perhaps a continuation token, and
	 * the loop repeats with that token until none comes back. A non-OK page stops the loop and
	 * returns its code, leaving the earlier pages in the inventory.
	 */
	private int queryPurchases(Inventory inventory) throws RemoteException {
		String continuationToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = owned.getInt(RESPONSE_CODE);
			if(response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			
			ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists run in parallel, and entry i of one belongs to entry i
			// of the other. Entries that fail verification are left out.
			for(int i = 0; i < purchaseData.size(); i++) {
				Purchase purchase = verifiedPurchase(purchaseData.get(i), signatures.get(i));
				if(purchase != null) {
					inventory.addPurchase(purchase);
				}
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while(continuationToken != null);
		return BILLING_RESPONSE_RESULT_OK;
	}
	
	/**
	 * Asks for all listed SKUs in one call and turns each JSON entry into a SkuDetails. A
	 * malformed entry throws JSONException to the query thread.
	 */
	private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		Bundle request = new Bundle();
		request.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle answer = mService.getSkuDetails(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP, request);
		int response = answer.getInt(RESPONSE_CODE);
		if(response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		
		for(String details : answer.getStringArrayList("DETAILS_LIST")) {
			inventory.addSkuDetails(new SkuDetails(details));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}
	
	/**
	 * The purchase that purchaseData describes, or null unless signature is its SHA1withRSA
	 * signature under the app's X.509 public key.
	 */
	private Purchase verifiedPurchase(String purchaseData, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mBase64PublicKey, Base64.DEFAULT))));
			verifier.update(purchaseData.getBytes("UTF-8"));
			if(verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				JSONObject purchase = new JSONObject(purchaseData);
				return new Purchase(purchase.getString("productId"), purchase.getString("purchaseToken"));
			}
		} catch(Exception e) {
			logDebug("Signature check failed: " + e);
		}
		logDebug("Purchase not verified: " + purchaseData);
		return null;
	}
	
	/**
	 * Logs only after enableDebugLogging(true); by default every message is dropped.
	 */
	private void logDebug(String message) {
		if(mDebugLogging) {
			Log.d(TAG, message);
		}
	}
}
