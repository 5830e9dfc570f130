/*
 * Lists reported events in order. await polls up to 500 times, 10 ms apart, idling the main looper
 * so posted callbacks run, and fails the test if the event never came.
 */
package com.belvevik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;

/**
 * What a plug-in reported, in order, and a wait for a report that idles the main looper while the
 * plug-in's background threads answer.
 */
public class Events extends ArrayList<String>
{
    public void await(String event) throws InterruptedException
    {
        for (int i = 0; i < 500 && !contains(event); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("No " + event + " in " + this, contains(event));
    }
}
