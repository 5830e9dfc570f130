/*
 * Static facade that drives in-app purchasing through an IabHelper and reports every outcome to a
 * SimpleIAPDelegate. Calls must come in order: initialize stores the activity and key,
 * loadProducts sets up the helper on first use and then queries the inventory, and only after that
 * query succeeds will purchaseProduct, consumePurchase and restorePurchases proceed. All state
 * lives in static fields shared by every call: the product map keyed by ID, the cached Inventory,
 * and the loading and purchasing flags that refuse overlapping requests. Helper calls are posted
 * to the activity's UI thread, and results return through the inventory, purchase and consume
 * listeners, which update products and the cache before notifying the delegate. The host activity
 * forwards its results to the helper through onActivityResult.
 */
package com.belvevik.simpleiap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.belvevik.simpleiap.utils.IabHelper;
import com.belvevik.simpleiap.utils.IabResult;
import com.belvevik.simpleiap.utils.Inventory;
import com.belvevik.simpleiap.utils.Purchase;
import com.belvevik.simpleiap.utils.SkuDetails;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleIAP {
	public static final String TAG = "SimpleIAP";
	/**
	 * Products registered by the last loadProducts call, keyed by ID; if two products share an ID,
	 * the later one is kept.
	 */
	private static Map<String, IAPProduct> _products = new HashMap<String, IAPProduct>();
	private static IabHelper _iabHelper;
	private static Activity _mainActivity = null;
	private static String _base64publicKey;
	/**
	 * Inventory from the most recent successful query; purchases add to it and consumes erase from
	 * it, so ownership checks stay current without a new query.
	 */
	private static Inventory _cachedInventory;
	private static boolean _isInitialized = false;
	/**
	 * Set while a load or restore query is outstanding; it blocks purchases, restores and a second
	 * load.
	 */
	private static boolean _isLoadingProducts   = false;
	/**
	 * Becomes true after the first successful inventory query and is never set back to false, so
	 * later loadProducts calls only log.
	 */
	private static boolean _isProductsLoaded    = false;
	private static boolean _isPurchasing        = false;
	/**
	 * True once helper setup reports success.
	 */
	private static boolean _canMakePurchases    = false;
	/**
	 * Starts as a no-op delegate so every notification has a target before one is installed.
	 */
	private static SimpleIAPDelegate _delegate  = new SimpleIAPDelegate();
	/**
	 * Records that the caller installed a delegate, which stops createDefaultDelegateIfNeeded from
	 * replacing it.
	 */
	private static boolean _isDelegateSet 		= false;
	
	/**
	 * Passing null restores a no-op delegate so notifications never go to null; _isDelegateSet is
	 * left unchanged in that case, so an earlier set still blocks the Unity default.
	 */
	public static void setDelegate(SimpleIAPDelegate newDelegate) {
		_delegate = newDelegate;
		if(_delegate == null) {
			_delegate = new SimpleIAPDelegate();
		} else {
			_isDelegateSet = true;
		}
	}
	
	public static boolean isProductsLoaded() {
		return _isProductsLoaded;
	}
	
	public static boolean canMakePurchases() {
		return _canMakePurchases;
	}
	
	/**
	 * Only the first call takes effect, and later calls with another activity or key are ignored.
	 * A delegate installed with setDelegate before this call is kept; otherwise the Unity reporter
	 * may be installed here, and a later setDelegate replaces it.
	 */
	public static void initialize(Activity mainActivity, String base64publicKey) {
		if(!_isInitialized) {
			_mainActivity = mainActivity;
			_base64publicKey = base64publicKey;
			createDefaultDelegateIfNeeded();
			_isInitialized = true;
		}
	}
	
	/**
	 * The given list replaces any earlier registration. If the helper is not set up yet, setup
	 * runs first, and its success callback clears the loading flag and calls loadProducts again
	 * with the same list, which then reaches the query branch.
	 */
	public static void loadProducts(final List<IAPProduct> products) {
		if(!_isInitialized || _mainActivity == null) {
			Log.d(TAG, "You need to initialize the IAP system before trying to load products.");
			_delegate.loadProductsFailed();
			return;
		}
		
		if(!_isProductsLoaded && !_isLoadingProducts) {
			_isLoadingProducts = true;
			_isProductsLoaded = false;
			_products.clear();
			
			final List<String> productSkus = new ArrayList<String>();
			for (IAPProduct product : products) {
				_products.put(product.ID, product);
				productSkus.add(product.ID);
			}

			Log.d(TAG, "Starting to load products..");

			// Setup is asynchronous, so both callbacks clear the loading flag: on success so the
			// recursive call passes the not-loading check, and on failure so a later retry is not
			// refused.
			if(_iabHelper == null || !_iabHelper.mSetupDone) {
				setupIABHelper(new Runnable() { public void run() {
					_isLoadingProducts = false;
					loadProducts(products);
				}}, new Runnable() { public void run() {
					_isLoadingProducts = false;
					_delegate.loadProductsFailed();
				}});
			}
			else {
				// The result arrives in mGotInventoryListener, which fills in product details and
				// clears the loading flag.
				_mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						_iabHelper.queryInventoryAsync(true, productSkus, mGotInventoryListener);
					}
				});
			}
		}
		else { 
			Log.d(TAG, "Products are already loaded or in the process of loading."); 
		}
	}
	
	/**
	 * Requires a successful load and no outstanding query or purchase; every refusal is reported
	 * through purchaseProductFailed. An owned consumable is consumed and then reported as
	 * purchased on success, an owned non-consumable is reported as purchased at once, and anything
	 * else starts the purchase flow.
	 */
	public static void purchaseProduct(final String productID) {
		if(!_isInitialized || _mainActivity == null || !_isProductsLoaded || _cachedInventory == null) {
			Log.d(TAG, "You need to initialize and load products before trying to purchase.");
			_delegate.purchaseProductFailed(productID);
			return;
		}
		
		if(_isLoadingProducts || _isPurchasing) {
			Log.d(TAG, "Already purchasing / loading products.");
			_delegate.purchaseProductFailed(productID);
			return;
		}
		
		final IAPProduct product = getProduct(productID);
		if(product == null) {
			Log.d(TAG, "Could not find product with id: " + productID);
			_delegate.purchaseProductFailed(productID);
			return;
		}
		
		Log.d(TAG, "Purchasing..");
		// Cleared by the consume callbacks, by the owned non-consumable branch or by
		// mPurchaseFinishedListener.
		_isPurchasing = true;
		
		if(product.isPurchased) {
			if(product.consumable) {
				consumePurchase(productID, new Runnable() { public void run() { 
					_isPurchasing = false;
					_delegate.productPurchased(productID);
				}}, new Runnable() { public void run() {
					_isPurchasing = false;
					_delegate.purchaseProductFailed(productID); 
				}});
			}
			else {
				_isPurchasing = false;
				_delegate.productPurchased(productID);
			}
		}
		else {
			_mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// The outcome is delivered to mPurchaseFinishedListener.
						_iabHelper.launchPurchaseFlow(_mainActivity, productID, 10001, mPurchaseFinishedListener, ""); 
					}
					catch(IllegalStateException exception) { 
						// The helper refused the launch; flagEndAsync is called on it before the
						// failure is reported.
						Log.d(TAG, "Error: Please retry in a few seconds.");
						_iabHelper.flagEndAsync();
						_delegate.purchaseProductFailed(productID); 
					}
				}
			});
		}
	}

	/**
	 * On every outcome the optional Runnable runs first and the delegate is notified after it;
	 * either Runnable may be null. The purchase must already be listed in the loaded cache. On
	 * success the product is marked unowned and the purchase is erased from the cache, so a later
	 * purchaseProduct starts a new flow instead of consuming again.
	 */
	public static void consumePurchase(final String productID, final Runnable consumeSucceededCallback, final Runnable consumeFailedCallback) {
		if(!_isInitialized || _mainActivity == null || !_isProductsLoaded || _cachedInventory == null) {
			Log.d(TAG, "You need to initialize and load products before trying to consume.");
			if(consumeFailedCallback != null) { consumeFailedCallback.run(); } _delegate.consumePurchaseFailed(productID);
			return;
		}
		
		// Because the cache is checked first, only purchases seen by the last query or added by
		// mPurchaseFinishedListener can be consumed.
		if(!_cachedInventory.hasPurchase(productID)) {
			Log.d(TAG, "Can't consume because the product has not been purchased."); 
			if(consumeFailedCallback != null) { consumeFailedCallback.run(); } _delegate.consumePurchaseFailed(productID);
			return; 
		}
		
		final IAPProduct product = getProduct(productID);
		final Purchase purchase = _cachedInventory.getPurchase(productID);
		
		if(product == null || purchase == null) {
			Log.d(TAG, "Could not find product with id: " + productID);
			if(consumeFailedCallback != null) { consumeFailedCallback.run(); } _delegate.consumePurchaseFailed(productID);
			return; 
		}
		
		_mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				_iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                	// This purchase parameter hides the outer one, so the SKUs reported below are
                	// the ones the helper returns.
                	public void onConsumeFinished(Purchase purchase, IabResult result) {
                		if(purchase == null || !result.isSuccess()) {
                			if(consumeFailedCallback != null) { consumeFailedCallback.run(); } _delegate.consumePurchaseFailed(purchase.getSku());
                			return;
                		}
                		
                		IAPProduct product = getProduct(purchase.getSku());
                		// Clearing isPurchased keeps the product map in step with the cache entry
                		// erased next.
                		if(product != null) { product.isPurchased = false; }		
                		
                		// The consumed purchase is no longer owned.
                		_cachedInventory.erasePurchase(purchase.getSku());

                		if(consumeSucceededCallback != null) { consumeSucceededCallback.run(); } 
                		_delegate.purchaseConsumed(purchase.getSku());
                    }
                });
			}
		});
	}
	
	/**
	 * Reuses mGotInventoryListener with the SKUs already registered. Because products are already
	 * loaded, the listener skips productsLoaded and only refreshes details, reports owned products
	 * again and calls purchasesRestored. A request made during a query or purchase is dropped with
	 * only a log line and no delegate callback.
	 */
	public static void restorePurchases() {
		if(!_isInitialized || _mainActivity == null || !_isProductsLoaded) {
			Log.d(TAG, "You need to initialize and load products before trying to restore purchases.");
			_delegate.restorePurchasesFailed();
			return;
		}
		
		if(_isLoadingProducts || _isPurchasing) {
			Log.d(TAG, "Already restoring / loading products.");
			return;
		}

		_isLoadingProducts = true;
		
		final List<String> productSkus = new ArrayList<String>();
		for (IAPProduct product : _products.values()) { productSkus.add(product.ID); }

		_mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				_iabHelper.queryInventoryAsync(true, productSkus, mGotInventoryListener);
			}
		});
	}
	
	/**
	 * Returns null for an unknown ID, which purchaseProduct and consumePurchase report as
	 * failures.
	 */
	public static IAPProduct getProduct(String productID) {
		if(_products != null && _products.containsKey(productID)) {
			return _products.get(productID);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns a new list, so callers can change it without touching the map, though the product
	 * objects are shared; the order follows the HashMap, not the load order.
	 */
	public static List<IAPProduct> getProducts() {
		List<IAPProduct> ret = new ArrayList<IAPProduct>();
		for(IAPProduct product : _products.values()) {
			ret.add(product);
		}
		return ret;
	}
	
	/**
	 * Runs succeededCallback at once if setup has already finished. Otherwise it creates the
	 * helper, only if none exists, and starts asynchronous setup on the UI thread; success also
	 * sets _canMakePurchases. A helper that exists but is not set up is reused, and setup is
	 * started on it again.
	 */
	private static void setupIABHelper(final Runnable succeededCallback, final Runnable failedCallback) {
		if(_mainActivity == null || !_isInitialized) {
			if(failedCallback != null) { failedCallback.run(); }
			return;
		}
		
		if(_iabHelper != null && _iabHelper.mSetupDone) {
			if(succeededCallback != null) { succeededCallback.run(); }
			return;
		}
		else if(_iabHelper == null)
		{
			_iabHelper = new IabHelper(_mainActivity, _base64publicKey);
			_iabHelper.enableDebugLogging(true);
		}

		Log.d(TAG, "Initializing IAB helper.");
		_mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						if(result.isSuccess()) {
							_canMakePurchases = true;
							if(succeededCallback != null) { succeededCallback.run(); }
						} else {
							if(failedCallback != null) { failedCallback.run(); }
						}
					}
				});
			}
		});
	}
	
	/**
	 * Does nothing once the caller has set a delegate. Reflection means the Unity classes need not
	 * be present at compile time; any exception during the lookup is swallowed and leaves activity
	 * null. The SimpleIAPUnity reporter is installed when a current Unity activity is found or no
	 * delegate exists.
	 */
	private static void createDefaultDelegateIfNeeded() {
		if(_delegate == null || !_isDelegateSet) {
			Activity activity = null;
			 
			try {
				Class<?> UnityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
				Field UnityPlayer_currentActivity = UnityPlayerClass.getField("currentActivity");
				activity = (Activity)UnityPlayer_currentActivity.get(null);
			} catch (Exception e) {}

			if(activity != null) {
				_delegate = new SimpleIAPUnity(); 
			} else if(_delegate == null) {
				_delegate = new SimpleIAPUnity();
			}
		}
	}
	
	/**
	 * Hands the result straight to the helper, so setup must have created the helper before this
	 * is called.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		_iabHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Handles the results of both loadProducts and restorePurchases, and any failure is reported
	 * as loadProductsFailed. On success it caches the inventory, copies details into matching
	 * products and logs SKUs that are not registered. The first success reports productsLoaded,
	 * then each owned product is reported (a consumable only after it is consumed), and
	 * purchasesRestored is sent last.
	 */
	private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	       Log.d(TAG, "Query inventory finished."); if(_iabHelper == null || result.isFailure()) { Log.d(TAG, "Failed to load products."); _delegate.loadProductsFailed(); return; }

	       _cachedInventory = inventory;

	       List<SkuDetails> productsDetails = inventory.getAllSkus();
	       for (SkuDetails details : productsDetails) {
	    	   IAPProduct product = getProduct(details.getSku());
	    	   if(product != null) {
		    	   product.title = details.getTitle();
		    	   product.description = details.getDescription();
		    	   product.price = details.getPrice();
		    	   product.isPurchased = inventory.hasPurchase(details.getSku());
		    	   product.skuDetails = details;
		    	   
		    	   Log.d(TAG, "Product loaded: " + product.ID + " > " + product.title + " > " + product.description + " > " + product.price);
	    	   } else {
	    		   Log.d(TAG, "Loaded invalid product: " + details.getSku());
	    	   }
	       }
	       
	       // Cleared before the delegate calls below, so a delegate that starts a purchase from
	       // productsLoaded is not refused as still loading.
	       _isLoadingProducts = false;
	       
	       // _isProductsLoaded must be true before the consumes below, because consumePurchase
	       // refuses calls until products are loaded.
	       if(!_isProductsLoaded) {
	    	   _isProductsLoaded = true;
	    	   _delegate.productsLoaded(getProducts());
	       }
	       
	       // Consume all previously purchased consumable items or send information to report of all non-consumables
	       for(final IAPProduct product : _products.values()) {
	    	   if(!product.isPurchased) continue;

	    	   // An owned consumable is reported as purchased only if its consume succeeds; a
	    	   // failed consume reaches the delegate only as consumePurchaseFailed.
	    	   if(product.consumable) {
	    		   consumePurchase(product.ID, new Runnable() {
	    			   public void run() { _delegate.productPurchased(product.ID); }
	    				}, null);
	    	   } else {
	    		   _delegate.productPurchased(product.ID);
	    	   }
	       }
	       
	       // Sent straight after the loop, without waiting for the asynchronous consumes started
	       // above.
	       _delegate.purchasesRestored();
	   }
	};
	
	/**
	 * Clears _isPurchasing first so every result releases the purchase lock. A SKU missing from
	 * the product map is still reported as purchased. A registered consumable is consumed at once
	 * and reported only when the consume finishes.
	 */
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	_isPurchasing = false;
        	
            if(!result.isSuccess()) {
            	Log.d(TAG, "Error purchasing: " + result);
            	_delegate.purchaseProductFailed(purchase.getSku());
                return;
            }

            Log.d(TAG, "Success!");
            
            // The purchase must be in the cache, because consumePurchase refuses SKUs the cache
            // does not list.
            if(!_cachedInventory.hasPurchase(purchase.getSku())) {
            	_cachedInventory.addPurchase(purchase);
            }
            
            IAPProduct product = getProduct(purchase.getSku());       
            if(product == null) {
            	_delegate.productPurchased(purchase.getSku());
            }
            else {
            	product.isPurchased = true;
            	
            	if(product.consumable) {
            		final String finalProductID = product.ID;
                	consumePurchase(product.ID, new Runnable() { public void run() { 
            			_delegate.productPurchased(finalProductID); 
            			} }, new Runnable() { public void run() { 
            				_delegate.purchaseProductFailed(finalProductID); 
	        			} });
                } else {
                	_delegate.productPurchased(product.ID);
                }
            }
        }
    };
}
