/*
 * Fetches the body of a URL as UTF-8 text on a background thread and hands it, or a failure, to a
 * Listener on the activity's UI thread. A string that does not parse as a URL leaves url null, and
 * load() then fails synchronously.
 */
package com.belvevik.ads;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class URLStringLoader
{
    private final Activity mainActivity;
    private final URL url;
    private final Listener listener;


    public URLStringLoader(Activity mainActivity, String url, Listener listener)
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

    public interface Listener
    {
        void onStringLoaded(String string);
        void onStringLoadFailed();
    }

    public void load()
    {
        if((mainActivity == null) || (url == null))
        {
            listener.onStringLoadFailed();
        }
        else
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    String responseString = "";
                    // Failure is tracked apart from the text because an empty body is still a
                    // successful load.
                    boolean failed = false;

                    try
                    {
                        URLConnection connection = url.openConnection();

                        BufferedReader in =
                            new BufferedReader(
                                new InputStreamReader(connection.getInputStream(), "utf-8"),
                                8
                            );

                        StringBuilder response = new StringBuilder();
                        String inputLine;

                        // readLine drops line terminators and each line gets '\n' back, so
                        // "a\r\nb" arrives as "a\nb\n".
                        while ((inputLine = in.readLine()) != null)
                        {
                            response.append(inputLine + '\n');
                        }

                        in.close();

                        responseString = response.toString();
                    }
                    catch(Exception e)
                    {
                        // Any exception here marks the request failed, and text read before it is
                        // discarded.
                        e.printStackTrace();
                        failed = true;
                    }

                    final String finalResponse = responseString;
                    final boolean finalFailed = failed;

                    mainActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Success is decided by the flag alone, so the listener can receive an
                            // empty string.
                            if(!finalFailed)
                            {
                                listener.onStringLoaded(finalResponse);
                            }
                            else
                            {
                                listener.onStringLoadFailed();
                            }
                        }
                    });
                }
            });

            thread.start();
        }
    }
}
