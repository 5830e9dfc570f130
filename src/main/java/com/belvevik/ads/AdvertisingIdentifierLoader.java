/*
 * Fetches the device's advertising identifier from Google Play services on a background thread and
 * delivers it to a Listener on the activity's UI thread. Every outcome reaches the listener as a
 * string. That string is the identifier when it could be read and the empty string otherwise, so
 * callers never see an exception or a null from this class. Without an activity, the empty string
 * is delivered synchronously from load() before it returns.
 */
package com.belvevik.ads;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdentifierLoader
{
    private final Activity mainActivity;
    private final Listener listener;

    public AdvertisingIdentifierLoader(Activity mainActivity, Listener listener)
    {
        this.mainActivity = mainActivity;
        this.listener = listener;
    }

    public interface Listener
    {
        void onAdvertisingIdentifierLoaded(String advertisingIdentifier);
    }

    public void load()
    {
        if(this.mainActivity == null)
        {
            this.listener.onAdvertisingIdentifierLoaded("");
        }
        else
        {
            // getAdvertisingIdInfo blocks on a service call, so it runs on a new thread rather
            // than the caller's. The thread is not kept, so each call to load() starts another
            // one.
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    AdvertisingIdClient.Info idInfo = null;

                    try
                    {
                        // Any of the three Play services failures below leaves idInfo null, which
                        // falls through to the empty identifier.
                        idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mainActivity);
                    }
                    catch (GooglePlayServicesNotAvailableException e)
                    {
                        e.printStackTrace();
                    }
                    catch (GooglePlayServicesRepairableException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    String advertisingIdentifier = "";

                    if (idInfo != null)
                    {
                        try
                        {
                            advertisingIdentifier = idInfo.getId();
                        }
                        catch (NullPointerException e)
                        {
                            advertisingIdentifier = "";
                            e.printStackTrace();
                        }
                    }

                    final String finalAdvertisingIdentifier = advertisingIdentifier;

                    // The result is posted through runOnUiThread, so the listener is never called
                    // on the worker thread and may touch views directly.
                    mainActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onAdvertisingIdentifierLoaded(finalAdvertisingIdentifier);
                        }
                    });
                }
            });

            thread.start();
        }
    }
}
