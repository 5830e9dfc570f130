/*
 * Displays the interstitial bitmap held by InterstitialAd, centred and scaled to fit, with a close
 * button at its top-right corner. It reports back through InterstitialAd's static hooks. It sends
 * shown once the views are set up and show-failed when no bitmap is available. It sends clicked on
 * the first tap, and destroyed when it goes away after a successful show. A tap on the image opens
 * the ad's link URL in whatever app handles ACTION_VIEW.
 */
package com.belvevik.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class InterstitialAdActivity extends Activity
{
    private InterstitialAdClient interstitialAdClient;
    /**
     * Makes onAdClicked fire once per activity instance, while every tap still opens the link.
     */
    private boolean hasBeenClicked = false;
    /**
     * Cleared only on the failure path in onCreate, so onDestroy does not report a close for an ad
     * whose show already failed.
     */
    private boolean wasSuccessfullyShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.interstitial_ad);

        interstitialAdClient = InterstitialAd.getInterstitialAdClient();

        if( (interstitialAdClient == null) || (interstitialAdClient.getBitmap() == null))
        {
            wasSuccessfullyShown = false;
            InterstitialAd.onAdActivityShowFailed();
            finish();
        }
        else
        {
            Bitmap adBitmap = interstitialAdClient.getBitmap();

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float pixelDensity = displayMetrics.density;
            float realScreenWidth = displayMetrics.widthPixels;
            float realScreenHeight = displayMetrics.heightPixels;
            // Dividing by density gives the screen size in dp; the scale below treats the bitmap's
            // pixel size as dp, so the ad keeps its natural size across densities.
            float logicalScreenWidth = realScreenWidth / pixelDensity;
            float logicalScreenHeight = realScreenHeight / pixelDensity;

            // Fit the ad into 90% of the screen, never scaling it up
            float adBitmapScale = Math.min(0.9f * logicalScreenWidth / adBitmap.getWidth(),
                                           0.9f * logicalScreenHeight / adBitmap.getHeight());
            adBitmapScale = Math.min(1.0f, adBitmapScale);

            // Take density 2 on a 1080x1920 screen (540x960 dp) with an 800x600 bitmap. The scale
            // is min(486/800, 864/600) = 0.6075. The layout is then 800*0.6075*2 = 972 by
            // 600*0.6075*2 = 729 pixels.
            int adLayoutWidth = (int)(adBitmap.getWidth() * adBitmapScale * pixelDensity);
            int adLayoutHeight = (int)(adBitmap.getHeight() * adBitmapScale * pixelDensity);

            ImageView imageView = findViewById(R.id.ad_image);

            imageView.setImageBitmap(adBitmap);

            FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(adLayoutWidth, adLayoutHeight);
            params.gravity = Gravity.LEFT|Gravity.TOP;
            // These margins centre the image. In the example above, leftMargin is (1080-972)/2 =
            // 54 and topMargin rounds (1920-729)/2 = 595.5 up to 596.
            params.leftMargin = Math.round( (realScreenWidth - adLayoutWidth) * 0.5f);
            params.topMargin = Math.round( (realScreenHeight - adLayoutHeight) * 0.5f);

            imageView.setLayoutParams(params);

            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(!hasBeenClicked)
                    {
                        hasBeenClicked = true;
                        InterstitialAd.onAdClicked();
                    }

                    // Any failure here, such as no app being able to handle the intent, is caught,
                    // so a tap never ends the activity with an exception.
                    try
                    {
                        startActivity(
                            new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(interstitialAdClient.getLinkURL().toURI().toString()))
                            );
                    }
                    catch (Exception e){}
                }
            });

            ImageView closeButton = findViewById(R.id.close_button);
            Drawable closeButtonImage = closeButton.getDrawable();

            // The close button is laid out at half its drawable's intrinsic size.
            int closeButtonWidth = (int)(closeButtonImage.getIntrinsicWidth() / 2.0f);
            int closeButtonHeight = (int)(closeButtonImage.getIntrinsicHeight() / 2.0f);

            params =
            new FrameLayout.LayoutParams(closeButtonWidth, closeButtonHeight);
            params.gravity = Gravity.RIGHT|Gravity.TOP;
            // Reusing the ad's centring margins from the right and top places the button on the ad
            // image's top-right corner. The clamps below keep it on screen if a margin comes out
            // negative.
            params.rightMargin = Math.round( (realScreenWidth - adLayoutWidth) * 0.5f);
            if(params.rightMargin < 0)
            {
                params.rightMargin = 0;
            }
            params.topMargin = Math.round( (realScreenHeight - adLayoutHeight) * 0.5f);
            if(params.topMargin < 0)
            {
                params.topMargin = 0;
            }

            closeButton.setLayoutParams(params);

            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                    // The exit animation is applied after finish() so it covers this activity's
                    // closing transition.
                    overridePendingTransition(0, R.anim.slide_out);
                }
            });

            // Reported only after every view is configured, so the listener hears about a fully
            // set-up ad.
            InterstitialAd.onAdActivityShown();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Covers the close button, back press and system finish alike; InterstitialAd then clears
        // its state and reports the ad as closed.
        if(wasSuccessfullyShown)
        {
            InterstitialAd.onAdActivityDestroyed();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The default back handling finishes the activity, and it gets the same slide_out exit as
        // the close button.
        overridePendingTransition(0, R.anim.slide_out);
    }
}
