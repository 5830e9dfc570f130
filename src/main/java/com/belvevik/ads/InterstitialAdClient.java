/*
 * Holds one interstitial ad: its ID, image and link URLs and orientation as parsed from the
 * campaign, plus the bitmap once downloaded. An ad counts as valid only when both URLs parsed and
 * the orientation is known. load() fetches the image through URLBitmapLoader and reports to the
 * listener set beforehand. After a successful load, getIsLoaded() and getBitmap() expose the
 * stored image.
 */
package com.belvevik.ads;

import android.app.Activity;
import android.graphics.Bitmap;

import java.net.URL;

public class InterstitialAdClient
{
    public interface Listener
    {
        public void onInterstitialAdClientLoaded(InterstitialAdClient interstitialAdClient);
        public void onInterstitialAdClientLoadFailed();
    }

    public enum Orientation
    {
        Portrait,
        Landscape,
        Unknown
    }

    private String ID = "";
    private URL imageURL = null;
    private URL linkURL = null;
    private Orientation orientation = Orientation.Unknown;
    private Bitmap bitmap;
    private Listener listener = null;

    /**
     * Leaves both URLs null and the orientation Unknown, so a client built this way is never
     * valid.
     */
    public InterstitialAdClient()
    {
    }

    public InterstitialAdClient(String ID, String imageURL, String linkURL, String orientation)
    {
        this.ID = ID;

        // Both URLs are parsed in one try block, so a malformed value in either one, such as an
        // empty string, leaves both null and the ad invalid.
        try
        {
            this.imageURL = new URL(imageURL);
            this.linkURL = new URL(linkURL);
        }
        catch (Exception e)
        {
            this.imageURL = null;
            this.linkURL = null;
        }

        // Matching is exact and case-sensitive: only "portrait" and "landscape" are recognised,
        // and anything else, including the empty default, makes the ad invalid.
        if(orientation.equals("portrait"))
        {
            this.orientation = Orientation.Portrait;
        }
        else if(orientation.equals("landscape"))
        {
            this.orientation = Orientation.Landscape;
        }
        else
        {
            this.orientation = Orientation.Unknown;
        }
    }

    public String getID()
    {
        return ID;
    }

    public URL getImageURL()
    {
        return imageURL;
    }

    public URL getLinkURL()
    {
        return linkURL;
    }

    public Orientation getOrientation()
    {
        return orientation;
    }

    public boolean getIsLoaded()
    {
        return (bitmap != null);
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public void setListener(Listener l)
    {
        listener = l;
    }

    public boolean isValid()
    {
        return ((imageURL != null)
            && (linkURL != null)
            && (orientation != Orientation.Unknown));
    }

    public void load(Activity mainActivity)
    {
        if(!isValid() && (listener != null))
        {
            listener.onInterstitialAdClientLoadFailed();
            return;
        }

        // A bitmap from an earlier load is reported straight away, synchronously and without
        // another download.
        if(getIsLoaded())
        {
            if(listener != null)
            {
                listener.onInterstitialAdClientLoaded(this);
            }
        }
        else
        {
            URLBitmapLoader bitmapLoader =
                new URLBitmapLoader(
                    mainActivity,
                    imageURL,
                    new URLBitmapLoader.Listener()
                    {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap)
                        {
                            // Stored before the callback, so getIsLoaded() and getBitmap() already
                            // reflect the image when the listener runs.
                            InterstitialAdClient.this.bitmap = bitmap;

                            if(listener != null)
                            {
                                listener.onInterstitialAdClientLoaded(InterstitialAdClient.this);
                            }
                        }

                        @Override
                        public void onBitmapLoadFailed()
                        {
                            if(listener != null)
                            {
                                listener.onInterstitialAdClientLoadFailed();
                            }
                        }
                    });

            bitmapLoader.load();
        }
    }
}
