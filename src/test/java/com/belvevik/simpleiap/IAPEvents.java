/*
 * Records each SimpleIAPDelegate callback in events, as a word plus the product ID. It also holds
 * a new RSA key pair, so a test can give SimpleIAP the public key and sign purchase data that
 * IabHelper's verification accepts.
 */
package com.belvevik.simpleiap;

import com.belvevik.Events;

import java.util.Base64;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.List;

/**
 * Records SimpleIAP's delegate events, and makes purchases signed with the test's own key pair.
 */
public class IAPEvents extends SimpleIAPDelegate
{
    public final Events events = new Events();
    public final KeyPair keys;

    public IAPEvents() throws Exception
    {
        // A new pair for every instance, so data signed by one instance verifies only under that
        // instance's public key.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public String publicKey()
    {
        // The X.509 encoded public key in standard Base64, the form IabHelper decodes into an
        // X509EncodedKeySpec.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    public static String purchaseData(String sku, String token)
    {
        // Carries productId and purchaseToken, the two fields IabHelper reads;
        // purchaseData("coins", "t1") gives SKU coins and token t1.
        return "{\"packageName\":\"com.belvevik.ads\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}";
    }

    public static String sign(PrivateKey key, String data) throws Exception
    {
        // Uses the same SHA1withRSA algorithm over UTF-8 bytes as IabHelper, so the signature
        // verifies only against this exact data string.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    public void productsLoaded(List<IAPProduct> products) { events.add("productsLoaded"); }
    public void loadProductsFailed() { events.add("loadProductsFailed"); }
    /**
     * Events carry the product ID, e.g. productPurchased noads, so an await can tell products
     * apart.
     */
    public void productPurchased(String productID) { events.add("productPurchased " + productID); }
    public void purchaseProductFailed(String productID) { events.add("purchaseProductFailed " + productID); }
    public void purchaseConsumed(String productID) { events.add("purchaseConsumed " + productID); }
    public void consumePurchaseFailed(String productID) { events.add("consumePurchaseFailed " + productID); }
    public void purchasesRestored() { events.add("purchasesRestored"); }
    public void restorePurchasesFailed() { events.add("restorePurchasesFailed"); }
}
