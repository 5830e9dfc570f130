/*
 * Downloads the list of interstitial ads for an app and chooses which one to show next. It rotates
 * through them so each is displayed once before any repeats. load() chains two asynchronous steps.
 * It first gets the advertising identifier, then builds a request URL with it and fetches the
 * campaign JSON. It parses every valid ad into an InterstitialAdClient and reports to its
 * Listener. Displayed ads are flagged in the app's private SharedPreferences, keyed by ad ID, so
 * the rotation carries across campaign instances and app restarts.
 */
package com.belvevik.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterstitialAdCampaign
{
    public interface Listener
    {
        public void onInterstitialAdCampaignLoaded(InterstitialAdCampaign campaign);
        public void onInterstitialAdCampaignLoadFailed();
    }

    private final Activity mainActivity;
    private final String appID;
    private final Listener listener;
    /**
     * Holds only ads that passed isValid() during parsing, in the order they appear in the JSON
     * array; empty until a response arrives.
     */
    private Vector<InterstitialAdClient> interstitialAdClients;
    private boolean isLoaded = false;
    /**
     * isLoading blocks a second request while one is in flight. After a success load() does
     * nothing more, and after a failure both flags are false, so load() can be tried again.
     */
    private boolean isLoading = false;

    public InterstitialAdCampaign(Activity mainActivity, String appID, Listener listener)
    {
        this.mainActivity = mainActivity;
        this.appID = appID;
        this.listener = listener;
        this.interstitialAdClients = new Vector<InterstitialAdClient>();
        this.isLoaded = false;
        this.isLoading = false;
    }

    public boolean getIsLoaded()
    {
        return isLoaded;
    }

    public void load()
    {
        if(isLoaded || isLoading)
        {
            Log.d(Utils.TAG, "Interstitial ad campaign is already loaded or loading.");
        }
        else
        {
            this.isLoading = true;

            AdvertisingIdentifierLoader advertisingIdentifierLoader =
                new AdvertisingIdentifierLoader(
                    this.mainActivity,
                    new AdvertisingIdentifierLoader.Listener()
                    {
                        @Override
                        public void onAdvertisingIdentifierLoaded(String advertisingIdentifier)
                        {
                            // For appID "demo" on an en_US device with no identifier, the query
                            // part becomes "?app=demo&platform=android&language=en_US".
                            String url = Utils.INTERSTITIAL_AD_URL;
                            url += "?app=" + appID;
                            url += "&platform=android";
                            url += "&language=" + Locale.getDefault().toString();
                            // The loader reports an unreadable identifier as the empty string, and
                            // in that case the aid parameter is left out.
                            if(!"".equals(advertisingIdentifier))
                            {
                                url += "&aid=" + advertisingIdentifier;
                            }

                            URLStringLoader stringLoader =
                                new URLStringLoader(
                                    mainActivity,
                                    url,
                                    new URLStringLoader.Listener()
                                    {
                                        @Override
                                        public void onStringLoaded(String string)
                                        {
                                            // The flags are set before parsing, so a response that
                                            // fails to parse still counts as loaded with no ads;
                                            // getInterstitialAdClient() then returns null.
                                            isLoading = false;
                                            isLoaded = true;

                                            parseJsonCampaign(string);

                                            listener.onInterstitialAdCampaignLoaded(
                                                InterstitialAdCampaign.this);
                                        }

                                        @Override
                                        public void onStringLoadFailed()
                                        {
                                            isLoading = false;
                                            isLoaded = false;

                                            listener.onInterstitialAdCampaignLoadFailed();
                                        }
                                    });

                            stringLoader.load();
                        }
                    });

            advertisingIdentifierLoader.load();
        }
    }

    private void parseJsonCampaign(String jsonCampaignData)
    {
        try
        {
            JSONObject parentObject = new JSONObject(jsonCampaignData);

            // The response must be an object with an "interstitial-ads" array. With org.json a
            // missing array throws, and the catch below leaves the campaign empty.
            JSONArray ads = parentObject.getJSONArray("interstitial-ads");

            if(ads != null)
            {
                int count = ads.length();
                for(int i = 0; i < count; ++i)
                {
                    JSONObject ad = ads.getJSONObject(i);

                    if(ad != null)
                    {
                        // Missing fields default to the empty string. The client constructor turns
                        // that into a null URL or Unknown orientation, so such an ad fails
                        // isValid() and is skipped.
                        String adID = "";
                        if(ad.has("ID"))
                        {
                            adID = ad.getString("ID");
                        }

                        String imageURL = "";
                        if(ad.has("image"))
                        {
                            imageURL = ad.getString("image");
                        }

                        String linkURL = "";
                        if(ad.has("link"))
                        {
                            linkURL = ad.getString("link");
                        }

                        String orientation = "";
                        if(ad.has("orientation"))
                        {
                            orientation = ad.getString("orientation");
                        }

                        InterstitialAdClient adClient =
                            new InterstitialAdClient(
                                adID,
                                imageURL,
                                linkURL,
                                orientation);

                        if(adClient.isValid())
                        {
                            interstitialAdClients.add(adClient);
                        }
                    }
                }
            }
       }
        catch (Exception e)
        {
            // Ads added before an exception stay in the list; only the entries from the failing
            // one onward are lost.
            Log.d(Utils.TAG, "Failed to parse interstitial ad campaign json.");
        }
    }

    public InterstitialAdClient getInterstitialAdClient()
    {
        // The first pass returns the first valid ad, in list order, whose ID is not yet flagged as
        // displayed.
        for(InterstitialAdClient adClient : interstitialAdClients)
        {
            if(adClient.isValid() && !hasAdBeenDisplayed(adClient))
            {
                return adClient;
            }
        }

        // Every ad has been shown already: start over with a fresh rotation
        resetDisplayedAds();

        // After the reset every listed ad is unflagged, so this pass returns the first valid one,
        // or null only when the list is empty.
        for(InterstitialAdClient adClient : interstitialAdClients)
        {
            if(adClient.isValid() && !hasAdBeenDisplayed(adClient))
            {
                return adClient;
            }
        }

        return null;
    }

    /**
     * Each flag is stored under "campaign-interstitial-ad-" plus the ad ID in a package-named
     * preferences file. Ads sharing an ID therefore share one flag, and an ID never seen reads as
     * false.
     */
    public boolean hasAdBeenDisplayed(InterstitialAdClient adClient)
    {
        SharedPreferences preferences =
            mainActivity.getSharedPreferences(
                mainActivity.getPackageName() + ".smilerushads", Context.MODE_PRIVATE);

        return preferences.getBoolean("campaign-interstitial-ad-" + adClient.getID(), false);
    }

    public void setAdAsDisplayed(InterstitialAdClient adClient)
    {
        SharedPreferences preferences =
            mainActivity.getSharedPreferences(
                mainActivity.getPackageName() + ".smilerushads", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("campaign-interstitial-ad-" + adClient.getID(), true);
        // commit() writes synchronously, so the flag is stored before show() goes on to start the
        // ad activity.
        editor.commit();
    }

    public void resetDisplayedAds()
    {
        SharedPreferences preferences =
            mainActivity.getSharedPreferences(
                mainActivity.getPackageName() + ".smilerushads", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Only the flags of ads in the current list are reset; flags for IDs no longer in the
        // campaign keep their values.
        for(InterstitialAdClient adClient : interstitialAdClients)
        {
            editor.putBoolean("campaign-interstitial-ad-" + adClient.getID(), false);
        }

        editor.commit();
    }
}
