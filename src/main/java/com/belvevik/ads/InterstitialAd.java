/*
 * Static entry point that handles one interstitial ad at a time. load() builds an
 * InterstitialAdCampaign, asks it for an ad client not yet displayed, and downloads that client's
 * image. show() marks the ad as displayed and launches InterstitialAdActivity. That activity reads
 * the client back through getInterstitialAdClient() and reports its lifecycle through the
 * onAdActivity and onAdClicked hooks. The campaign, the client and the single Listener live in
 * static fields shared by both flows. The activity hooks clear the first two, so the next load()
 * starts over.
 */
package com.belvevik.ads;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class InterstitialAd
{
    public interface Listener
    {
        public void onInterstitialAdLoaded();
        public void onInterstitialAdLoadFailed();
        public void onInterstitialAdShown();
        public void onInterstitialAdShowFailed();
        public void onInterstitialAdClosed();
        public void onInterstitialAdClicked();
    }

    /**
     * Stays null until a campaign hands out a client, and is cleared again when the ad activity
     * fails or is destroyed.
     */
    private static InterstitialAdClient interstitialAdClient = null;
    private static InterstitialAdCampaign campaign = null;
    /**
     * Only one listener is held; setting another replaces it, and null silences every event.
     */
    private static Listener listener = null;

    public static void setListener(Listener l)
    {
        listener = l;
    }

    /**
     * Requires a downloaded bitmap and the campaign that produced it, because show() records the
     * display on that campaign.
     */
    public static boolean isLoaded()
    {
        return ((interstitialAdClient != null) && interstitialAdClient.getIsLoaded() && (campaign != null));
    }

    public static void load(final Activity mainActivity, final String appID)
    {
        // A ready ad is reported again instead of being fetched anew, so repeated load() calls
        // keep the same ad.
        if(isLoaded())
        {
            if(listener != null)
            {
                listener.onInterstitialAdLoaded();
            }
        }
        else
        {
            // The constructor only stores its arguments; no network work happens until
            // campaign.load() below.
            campaign = new InterstitialAdCampaign(mainActivity, appID, new InterstitialAdCampaign.Listener()
            {
                @Override
                public void onInterstitialAdCampaignLoaded(InterstitialAdCampaign campaign)
                {
                    // The campaign returns null when it holds no valid ad, for example when every
                    // listed ad lacked a usable image, link or orientation.
                    interstitialAdClient = campaign.getInterstitialAdClient();

                    if(interstitialAdClient == null)
                    {
                        Log.d(Utils.TAG, "Failed to get interstitial ad from campaign.");

                        if(listener != null)
                        {
                            listener.onInterstitialAdLoadFailed();
                        }
                    }
                    else
                    {
                        // The listener is set before load() because load() can call back
                        // synchronously when the bitmap is already present or the ad is invalid.
                        interstitialAdClient.setListener(new InterstitialAdClient.Listener()
                        {
                            @Override
                            public void onInterstitialAdClientLoaded(InterstitialAdClient interstitialAdClient)
                            {
                                Log.d(Utils.TAG, "Interstitial ad loaded.");

                                if(listener != null)
                                {
                                    listener.onInterstitialAdLoaded();
                                }
                            }

                            @Override
                            public void onInterstitialAdClientLoadFailed()
                            {
                                Log.d(Utils.TAG, "Interstitial ad load failed.");

                                if(listener != null)
                                {
                                    listener.onInterstitialAdLoadFailed();
                                }
                            }
                        });

                        interstitialAdClient.load(mainActivity);
                    }
                }

                @Override
                public void onInterstitialAdCampaignLoadFailed()
                {
                    if(listener != null)
                    {
                        listener.onInterstitialAdLoadFailed();
                    }
                }
            });

            campaign.load();
        }
    }

    public static void show(final Activity mainActivity)
    {
        // The ad is recorded as displayed before its validity is checked, so an ad that then fails
        // to show still counts in the campaign's rotation.
        if( (interstitialAdClient != null) && interstitialAdClient.getIsLoaded())
        {
            if(campaign != null)
            {
                campaign.setAdAsDisplayed(interstitialAdClient);
            }

            if(!interstitialAdClient.isValid())
            {
                if(listener != null)
                {
                    listener.onInterstitialAdShowFailed();
                }
            }
            else
            {
                // The intent carries no extras; the activity fetches the client through
                // getInterstitialAdClient(), so the static field must still hold it when the
                // activity is created.
                Intent intent = new Intent(mainActivity.getApplicationContext(), InterstitialAdActivity.class);
                mainActivity.startActivity(intent);
                // This applies the slide_in animation to the transition just started, so it has to
                // come after startActivity.
                mainActivity.overridePendingTransition(R.anim.slide_in, 0);
            }
        }
        else
        {
            if(listener != null)
            {
                listener.onInterstitialAdShowFailed();
            }
        }
    }

    public static InterstitialAdClient getInterstitialAdClient()
    {
        return interstitialAdClient;
    }

    public static void onAdActivityShown()
    {
        if(listener != null)
        {
            listener.onInterstitialAdShown();
        }
    }

    public static void onAdActivityShowFailed()
    {
        // Clearing both fields makes isLoaded() false, so the next load() builds a fresh campaign
        // instead of reusing the failed ad.
        campaign = null;
        interstitialAdClient = null;

        if(listener != null)
        {
            listener.onInterstitialAdShowFailed();
        }
    }

    public static void onAdActivityDestroyed()
    {
        // A shown ad is discarded; the following load() fetches the campaign again and picks the
        // next ad not yet displayed.
        campaign = null;
        interstitialAdClient = null;

        if(listener != null)
        {
            listener.onInterstitialAdClosed();
        }
    }

    public static void onAdClicked()
    {
        if(listener != null)
        {
            listener.onInterstitialAdClicked();
        }
    }
}
