/*
 * Checks that each load takes the next campaign ad not yet shown, and starts over once all have
 * been shown. Two ads give summer-sale, then winter-sale, then summer-sale again.
 */
package com.belvevik.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.belvevik.example.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdRotationTest
{
    @Test
    public void eachLoadTakesTheNextAdNotYetShownAndStartsOver() throws Exception
    {
        UnityGame.GameActivity activity = Robolectric.buildActivity(UnityGame.GameActivity.class).setup().get();
        AdEvents ads = new AdEvents();
        ads.writeCampaign("summer-sale", "portrait", "winter-sale", "landscape");
        ads.copySampleImage("portrait");
        ads.copySampleImage("landscape");
        InterstitialAd.setListener(ads);

        for (String expected : new String[] { "summer-sale", "winter-sale", "summer-sale" })
        {
            ads.events.clear();
            InterstitialAd.load(activity, "game");
            ads.events.await("loaded");
            assertEquals(expected, InterstitialAd.getInterstitialAdClient().getID());
            InterstitialAd.show(activity);
            // The ad screen is built from the started Intent and driven to destroy, which must
            // report closed before the next load.
            Robolectric.buildActivity(InterstitialAdActivity.class, shadowOf(activity).getNextStartedActivity())
                    .setup().pause().stop().destroy();
            ads.events.await("closed");
        }
    }
}
