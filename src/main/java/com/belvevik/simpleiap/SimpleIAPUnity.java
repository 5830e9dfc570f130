/*
 * Delegate that forwards SimpleIAP events to a Unity game object named SimpleIAP by calling
 * UnityPlayer.UnitySendMessage through reflection. Each event uses its own method name, with the
 * product ID or the serialized product list as the message. The consume events are not overridden,
 * so they stay no-ops.
 */
package com.belvevik.simpleiap;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class SimpleIAPUnity extends SimpleIAPDelegate {
	private final String gameObjectName = "SimpleIAP";
	
	public SimpleIAPUnity() {
		Log.d(SimpleIAP.TAG, "SimpleIAPUnity listener/reporter created.");
	}
	
	/**
	 * Writes each product as ID, title, description and price joined by <;>, then 1 or 0 for
	 * consumable, with <;next> between products. For example, two products give
	 * a<;>A<;>d<;>0.99<;>1<;next>b<;>B<;>e<;>1.99<;>0. A null field becomes the text null, and an
	 * empty list sends an empty string.
	 */
	public void productsLoaded(List<IAPProduct> products) {
		String serializedProductsData = "";
		for(int i = 0; i < products.size(); i++) {
			if(i != 0) {
				serializedProductsData += "<;next>";
			}
			IAPProduct product = products.get(i);
			serializedProductsData += product.ID + "<;>";	
			serializedProductsData += product.title + "<;>";	
			serializedProductsData += product.description + "<;>";	
			serializedProductsData += product.price + "<;>";	
			serializedProductsData += (product.consumable ? "1" : "0");
		}	
		sendUnityMessage(gameObjectName, "OnProductsLoaded", serializedProductsData);
	}
	public void loadProductsFailed() {
		sendUnityMessage(gameObjectName, "OnLoadProductsFailed", "");
	}
	public void productPurchased(String productID) {
		sendUnityMessage(gameObjectName, "OnProductPurchased", productID);
	}
	public void purchaseProductFailed(String productID) {
		sendUnityMessage(gameObjectName, "OnPurchaseProductFailed", productID);
	}
	public void purchasesRestored() {
		sendUnityMessage(gameObjectName, "OnPurchasesRestored", "");
	}
	public void restorePurchasesFailed() {
		sendUnityMessage(gameObjectName, "OnRestorePurchasesFailed", "");
	}
	
	/**
	 * Any failure, including running where the Unity player class is absent, is caught and only
	 * logged, so the event is dropped.
	 */
	private void sendUnityMessage(String gameObject, String methodName, String message) {
		try {
			Class<?> UnityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			Method UnityPlayer_UnitySendMessage = UnityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
			UnityPlayer_UnitySendMessage.invoke(null, gameObject, methodName, message);
		} catch (Exception e) {
			Log.d(SimpleIAP.TAG, "Could not find UnitySendMessage()..");
		}
		
	}
}
