/*
 * Downloads an image from a URL on a background thread, decodes it with BitmapFactory, and hands
 * the bitmap or a failure to a Listener on the activity's UI thread. A null activity or URL fails
 * synchronously from load() before any thread starts.
 */
package com.belvevik.ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class URLBitmapLoader
{
    private final Activity mainActivity;
    private final URL url;
    private final Listener listener;


    /**
     * A string that does not parse as a URL leaves url null, so the failure surfaces from load()
     * instead of from the constructor.
     */
    public URLBitmapLoader(Activity mainActivity, String url, Listener listener)
    {
        this.mainActivity = mainActivity;

        URL tryURL = null;
        try
        {
            tryURL = new URL(url);
        }
        catch(Exception e)
        {
        }
        this.url = tryURL;

        this.listener = listener;
    }

    public URLBitmapLoader(Activity mainActivity, URL url, Listener listener)
    {
        this.mainActivity = mainActivity;
        this.url = url;
        this.listener = listener;
    }

    public interface Listener
    {
        void onBitmapLoaded(Bitmap bitmap);
        void onBitmapLoadFailed();
    }

    public void load()
    {
        if((mainActivity == null) || (url == null))
        {
            listener.onBitmapLoadFailed();
        }
        else
        {
            // Every call starts its own thread and its own download; nothing is cached between
            // calls.
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    Bitmap receivedBitmap = null;

                    try
                    {
                        URLConnection connection = url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();

                        // decodeStream gives null for data that is not a decodable image, and that
                        // null ends up as onBitmapLoadFailed below just like an IOException.
                        receivedBitmap = BitmapFactory.decodeStream(input);
                        input.close();
                    }
                    catch(IOException e){

                    }

                    final Bitmap finalBitmap = receivedBitmap;

                    mainActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The outcome is judged only by whether a bitmap was decoded.
                            if(finalBitmap != null)
                            {
                                listener.onBitmapLoaded(finalBitmap);
                            }
                            else
                            {
                                listener.onBitmapLoadFailed();
                            }
                        }
                    });
                }
            });

            thread.start();
        }
    }
}
