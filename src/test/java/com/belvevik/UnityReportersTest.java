/*
 * Checks the lines the plug-ins print for Unity when no delegate is set. The captured lines must
 * match in content and order. Each product is sent as fields joined by <;>, and the products are
 * joined by <;next>. The trailing 1 or 0 matches the flag given to IAPProduct, e.g. coins with
 * true gives 1.
 */
package com.belvevik;

import static org.junit.Assert.assertEquals;

import com.belvevik.example.UnityGame;
import com.belvevik.simpleiap.IAPProduct;
import com.belvevik.simpleiap.SimpleIAP;
import com.belvevik.simplesocial.SimpleSocial;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UnityReportersTest
{
    @Test
    public void withoutADelegateInAUnityGameEventsGoToTheSceneObjects() throws Exception
    {
        final Events sent = new Events();
        PrintStream out = System.out;
        // Captures instead of printing, so every println(String) becomes an entry in sent.
        System.setOut(new PrintStream(out)
        {
            @Override
            public void println(String message)
            {
                sent.add(message);
            }
        });
        UnityGame.GameActivity activity = Robolectric.buildActivity(UnityGame.GameActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityGame.startStore(activity);
        // Any purchase check with this key fails in verifiedPurchase; the store here holds no
        // purchases to check.
        SimpleIAP.initialize(activity, "no key");
        SimpleSocial.initialize(activity);

        SimpleIAP.loadProducts(Arrays.asList(new IAPProduct("coins", true), new IAPProduct("noads", false)));
        // Waiting for the load's last message is enough, because the assertion below also fixes
        // the order of both messages.
        sent.await("SimpleIAP.OnPurchasesRestored()");
        // No sign-in has happened, so the expected line reports the submission as failed, with its
        // score and leaderboard.
        SimpleSocial.submitScore(1500, "high-scores");
        // Restored before asserting, so nothing printed later lands in sent.
        System.setOut(out);
        assertEquals(Arrays.asList(
                "SimpleIAP.OnProductsLoaded(coins<;>100 Coins<;>A bag of coins<;>0.99 EUR<;>1<;next>noads<;>No Ads<;>Removes the ads<;>2.99 EUR<;>0)",
                "SimpleIAP.OnPurchasesRestored()", "SimpleSocial.OnSubmitScoreFailed(1500;high-scores)"), sent);
    }
}
