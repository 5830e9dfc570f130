/*
 * Checks that a load fails until the campaign has both its index and its ad's image, and then
 * succeeds with the image decoded. A client built with unusable URLs must report failure exactly
 * once, before load returns.
 */
package com.belvevik.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvevik.example.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdLoadTest
{
    @Test
    public void loadsTheCampaignAndTheImageOfItsAd() throws Exception
    {
        UnityGame.GameActivity activity = Robolectric.buildActivity(UnityGame.GameActivity.class).setup().get();
        AdEvents ads = new AdEvents();
        InterstitialAd.setListener(ads);

        InterstitialAd.load(activity, "game");
        // The folder is still empty, so this first load fails.
        ads.events.await("loadFailed");
        ads.writeCampaign("summer-sale", "portrait");
        ads.events.clear();
        InterstitialAd.load(activity, "game");
        // The index now names portrait.png, which is not in the folder yet, so the load still
        // fails.
        ads.events.await("loadFailed");
        ads.copySampleImage("portrait");
        InterstitialAd.load(activity, "game");
        ads.events.await("loaded");
        assertTrue(InterstitialAd.isLoaded());
        // Only the events since the clear count: the second load's failure and the third load's
        // success.
        assertEquals(Arrays.asList("loadFailed", "loaded"), ads.events);
        // The portrait sample is 320 pixels wide, matching the 320x480 image in
        // InterstitialAdShowTest.
        assertEquals(320, InterstitialAd.getInterstitialAdClient().getBitmap().getWidth());

        // An ad that is not valid fails once, and loads nothing.
        ads.events.clear();
        InterstitialAdClient adClient = new InterstitialAdClient("broken", "no url", "no url", "portrait");
        adClient.setListener(new InterstitialAdClient.Listener()
        {
            @Override public void onInterstitialAdClientLoaded(InterstitialAdClient interstitialAdClient) { ads.events.add("loaded"); }
            @Override public void onInterstitialAdClientLoadFailed() { ads.events.add("loadFailed"); }
        });
        // The list is checked without waiting, so the failure must be reported before load
        // returns.
        adClient.load(activity);
        assertEquals(Arrays.asList("loadFailed"), ads.events);
    }
}
