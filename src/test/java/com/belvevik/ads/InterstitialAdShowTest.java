/*
 * Checks that show fails when no ad is loaded. Then it checks that a loaded ad's screen sizes the
 * image to the screen and places the close button at its corner, and that taps and closing are
 * reported once each, in order.
 */
package com.belvevik.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belvevik.example.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdShowTest
{
    @Test
    public void showsTheAdFittedWithItsCloseButtonAndReportsTapAndClose() throws Exception
    {
        UnityGame.GameActivity activity = Robolectric.buildActivity(UnityGame.GameActivity.class).setup().get();
        AdEvents ads = new AdEvents();
        InterstitialAd.setListener(ads);
        InterstitialAd.show(activity);
        // Reported synchronously, since nothing has been loaded.
        assertEquals(Arrays.asList("showFailed"), ads.events);

        ads.writeCampaign("summer-sale", "portrait");
        ads.copySampleImage("portrait");
        InterstitialAd.load(activity, "game");
        ads.events.await("loaded");
        ads.events.clear();
        InterstitialAd.show(activity);
        ActivityController<InterstitialAdActivity> screen =
                Robolectric.buildActivity(InterstitialAdActivity.class, shadowOf(activity).getNextStartedActivity()).setup();

        // The 320x480 image fills 90% of the screen's height, centred, with the close button at its top right.
        DisplayMetrics display = screen.get().getResources().getDisplayMetrics();
        ImageView image = (ImageView) screen.get().findViewById(R.id.ad_image);
        FrameLayout.LayoutParams imageLayout = (FrameLayout.LayoutParams) image.getLayoutParams();
        // Within one pixel for rounding, the height is 90% of the screen height; a screen 800
        // pixels tall gives 720.
        assertEquals(Math.round(0.9f * display.heightPixels), imageLayout.height, 1);
        // The width keeps the 320:480 ratio, so a height of 720 gives a width of 480.
        assertEquals(imageLayout.height * 320 / 480, imageLayout.width, 1);
        // The left margin is half the width the image leaves free, which centres it horizontally.
        assertEquals(display.widthPixels - imageLayout.width, 2 * imageLayout.leftMargin, 1);
        FrameLayout.LayoutParams closeLayout = (FrameLayout.LayoutParams) screen.get().findViewById(R.id.close_button).getLayoutParams();
        // With equal space on both sides, a right margin equal to the image's left margin puts the
        // button at the image's right edge; equal top margins align their tops.
        assertEquals(imageLayout.leftMargin, closeLayout.rightMargin);
        assertEquals(imageLayout.topMargin, closeLayout.topMargin);

        image.performClick();
        // The image is tapped twice, yet the event list below expects clicked only once.
        image.performClick();
        // The tap opens the ad's link as the started Intent's data.
        assertEquals(Uri.parse("http://ads.example/summer-sale"), shadowOf(screen.get()).getNextStartedActivity().getData());
        screen.get().findViewById(R.id.close_button).performClick();
        // The close button finishes the screen; once it is destroyed, the list holds shown,
        // clicked and closed.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("shown", "clicked", "closed"), ads.events);
    }
}
