/*
 * Drives the three plug-ins through one game session under Robolectric and prints every answer
 * they give. The println override installed in play counts lines in printedAnswers. After each
 * call that answers asynchronously, awaitAnswers idles the main looper until that call's number of
 * lines has arrived, then resets the count. printStartedScreens drains the screens the plug-ins
 * started from the shadow activity. startStore runs before the plug-ins initialize, so a bind for
 * the billing action finds the registered service, and the ad listener is set before the first
 * load.
 */
package com.belvevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;
import com.belvevik.ads.InterstitialAd;
import com.belvevik.ads.InterstitialAdActivity;
import com.belvevik.ads.R;
import com.belvevik.simpleiap.IAPProduct;
import com.belvevik.simpleiap.SimpleIAP;
import com.belvevik.simplesocial.SimpleSocial;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

import example.ads.CampaignServer;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * The start: does a Unity game's part with the three plug-ins, as its scripts would. Robolectric's
 * runner stands for Android, GameActivity for the game's Unity activity, and the stand-ins in stubs/
 * for the Play Store, Play Games and the campaign server. Every answer prints a line: the Unity
 * reporters through UnitySendMessage, the ad listener, the consume callbacks and the screens that
 * the plug-ins start. Run it with: mvn test -Dtest=UnityGame
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGame
{
    /**
     * The game's Unity activity, which forwards its activity results to the plug-ins.
     */
    public static class GameActivity extends Activity
    {
        /**
         * Hands every result to both plug-ins without filtering, leaving each to pick out its own
         * request codes.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            SimpleIAP.onActivityResult(requestCode, resultCode, data);
            SimpleSocial.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The real stdout. play prints through it and puts it back at the end.
     */
    private static final PrintStream out = System.out;
    /**
     * Lines printed since the last awaitAnswers. The println override in play increments it, and
     * awaitAnswers reads and resets it. Only println(String) counts, so output printed any other
     * way does not advance it.
     */
    private static int printedAnswers = 0;

    /**
     * The store with the game's catalogue, bound under the billing action as the Play Store is.
     */
    public static StoreBillingService startStore(Activity activity) throws JSONException
    {
        StoreBillingService store = new StoreBillingService(activity);
        // The catalogue the store answers with: UnityReportersTest expects exactly these titles,
        // descriptions and prices back from loadProducts.
        store.addProduct("coins", "100 Coins", "A bag of coins", "0.99 EUR");
        store.addProduct("noads", "No Ads", "Removes the ads", "2.99 EUR");
        // Registers the store with the shadow application, so a bindService for this action and
        // package connects to it. This is the same Intent that IabHelper.startSetup builds, and
        // any other action or package would find nothing to bind.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StoreBillingService.class.getName()), store);
        return store;
    }

    /**
     * Idles the main looper until the plug-ins have printed this many answers since the last wait,
     * some of them from background threads.
     */
    private static void awaitAnswers(int answers) throws InterruptedException
    {
        // Polls at most 1000 times, 10 ms apart, which gives up silently after about ten seconds.
        // Idling the main looper runs callbacks that background threads posted with runOnUiThread.
        for (int i = 0; i < 1000 && printedAnswers < answers; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Resets even after a timeout, so a shortfall does not carry into the next wait. Surplus
        // answers from this step are dropped too.
        printedAnswers = 0;
    }

    private static void printStartedScreens(Activity activity)
    {
        ShadowActivity.IntentForResult started;
        // Drains every screen started for a result, in start order; the shadow returns null once
        // its queue is empty.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null)
        {
            Intent intent = started.intent;
            // Names the screen by its component's short class name, or by its action when the
            // intent is implicit, such as a chooser. It then appends any data URI and any
            // leaderboard ID, e.g. " high-scores" after the leaderboard screen.
            out.println("Started " + (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction())
                    + (intent.getData() != null ? " " + intent.getData() : "")
                    + (intent.hasExtra(Games.EXTRA_LEADERBOARD_ID) ? " " + intent.getStringExtra(Games.EXTRA_LEADERBOARD_ID) : ""));
        }
    }

    @Test
    public void play() throws Exception
    {
        // An autoflushing stream over the real stdout, so each println(String) both appears at
        // once and counts toward awaitAnswers.
        System.setOut(new PrintStream(out, true)
        {
            @Override
            public void println(String answer)
            {
                super.println(answer);
                printedAnswers++;
            }
        });

        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // The host's world: the store, the games service and the campaign server
        startStore(activity);
        Games.setAchievementIds("first-win", "high-score");
        CampaignServer.start(new File("stubs/campaign"));

        // SimpleIAP, with the game's key left as a placeholder
        SimpleIAP.initialize(activity, "YOUR_BASE64_PUBLIC_KEY");
        // Two answers follow, as UnityReportersTest shows: the products loaded, then the purchases
        // restored.
        SimpleIAP.loadProducts(Arrays.asList(new IAPProduct("coins", true), new IAPProduct("noads", false)));
        awaitAnswers(2);
        SimpleIAP.purchaseProduct("noads");
        awaitAnswers(1);
        // Exactly one of the two Runnables prints a line, so a single answer is awaited whichever
        // way the consume ends.
        SimpleIAP.consumePurchase("coins",
                new Runnable() { public void run() { System.out.println("Consumed coins"); } },
                new Runnable() { public void run() { System.out.println("Could not consume coins"); } });
        awaitAnswers(1);
        SimpleIAP.restorePurchases();
        awaitAnswers(1);

        // SimpleSocial
        SimpleSocial.initialize(activity);
        SimpleSocial.signIn();
        awaitAnswers(1);
        SimpleSocial.submitScore(1500, "high-scores");
        awaitAnswers(1);
        SimpleSocial.unlockAchievement("first-win");
        awaitAnswers(1);
        // A second unlock of the same achievement still yields one answer, so it gets the same
        // wait.
        SimpleSocial.unlockAchievement("first-win");
        awaitAnswers(1);
        // Screens start synchronously, so their intents are read at once with no wait.
        SimpleSocial.showLeaderboardUI("high-scores");
        printStartedScreens(activity);
        SimpleSocial.showAchievementsUI();
        printStartedScreens(activity);
        SimpleSocial.showShareDialog(new File("stubs/campaign/images/portrait.png").getAbsolutePath(), "I scored 1500!", "Example Game");
        // Peeked before printStartedScreens drains the queue, so the same chooser intent can be
        // answered below.
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        printStartedScreens(activity);
        // receiveResult calls GameActivity.onActivityResult with the chooser's request code, which
        // is how the cancelled share produces its one answer.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        awaitAnswers(1);
        SimpleSocial.openTwitterPage("example");
        printStartedScreens(activity);
        SimpleSocial.signOut();
        awaitAnswers(1);

        // AdsKit
        InterstitialAd.setListener(new InterstitialAd.Listener()
        {
            public void onInterstitialAdLoaded() { System.out.println("Interstitial ad loaded"); }
            public void onInterstitialAdLoadFailed() { System.out.println("Interstitial ad load failed"); }
            public void onInterstitialAdShown() { System.out.println("Interstitial ad shown"); }
            public void onInterstitialAdShowFailed() { System.out.println("Interstitial ad show failed"); }
            public void onInterstitialAdClosed() { System.out.println("Interstitial ad closed"); }
            public void onInterstitialAdClicked() { System.out.println("Interstitial ad clicked"); }
        });
        InterstitialAd.load(activity, "example-game");
        awaitAnswers(1);
        InterstitialAd.show(activity);
        // Peeked before the drain for the same reason as the chooser: the ad's own activity is
        // built from this intent.
        Intent adScreen = shadowOf(activity).peekNextStartedActivityForResult().intent;
        printStartedScreens(activity);
        // Robolectric does not launch started activities, so the ad screen is built by hand from
        // the intent that InterstitialAd.show started.
        ActivityController<InterstitialAdActivity> ad = Robolectric.buildActivity(InterstitialAdActivity.class, adScreen).setup();
        ad.get().findViewById(R.id.ad_image).performClick();
        // The tap starts its screen from the ad activity, so that activity's queue is the one
        // drained.
        printStartedScreens(ad.get());
        ad.get().findViewById(R.id.close_button).performClick();
        // InterstitialAdShowTest expects the closed event by the time the ad screen has gone
        // through destroy.
        ad.pause().stop().destroy();

        // Puts the real stdout back, so later tests in the same JVM are not counted.
        System.setOut(out);
    }
}
