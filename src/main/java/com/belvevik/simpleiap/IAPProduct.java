/*
 * Holds one product's ID and consumable flag from the caller, plus title, price, ownership and
 * details that SimpleIAP fills in after an inventory query.
 */
package com.belvevik.simpleiap;

import com.belvevik.simpleiap.utils.SkuDetails;

public class IAPProduct {
	public String ID;
	public String title;
	public String description;
	public String price;
	public boolean consumable;
	public boolean isPurchased = false;
	public SkuDetails skuDetails;
	
	public IAPProduct(String id, boolean _consumable) {
		ID = id;
		consumable = _consumable;
	}
}
