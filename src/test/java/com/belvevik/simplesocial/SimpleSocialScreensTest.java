/*
 * Checks that a leaderboard or achievements screen asked for while signed out starts only after a
 * sign-in completes, and that once signed in it starts at once. The screens are the plain intents
 * built by Games, so their action and leaderboard extra are compared directly.
 */
package com.belvevik.simplesocial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belvevik.example.UnityGame;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleSocialScreensTest
{
    @Test
    public void screensOpenAfterASignInWhenSignedOut() throws Exception
    {
        UnityGame.GameActivity activity = Robolectric.buildActivity(UnityGame.GameActivity.class).setup().get();
        SocialEvents social = new SocialEvents();
        SimpleSocial.setDelegate(social);
        SimpleSocial.initialize(activity);

        SimpleSocial.showLeaderboardUI("high-scores");
        // Nothing is started yet; the leaderboard opens only after signedIn.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        social.events.await("signedIn");
        Intent leaderboard = shadowOf(activity).getNextStartedActivity();
        assertEquals(Games.ACTION_SHOW_LEADERBOARD, leaderboard.getAction());
        assertEquals("high-scores", leaderboard.getStringExtra(Games.EXTRA_LEADERBOARD_ID));

        SimpleSocial.showAchievementsUI();
        // Already signed in, so the screen starts without an await.
        assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivity().getAction());

        SimpleSocial.signOut();
        social.events.clear();
        SimpleSocial.showAchievementsUI();
        social.events.await("signedIn");
        assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivity().getAction());
        // Clearing after signOut drops signedOut, so this list shows that the request signed in
        // again exactly once.
        assertEquals(Arrays.asList("signedIn"), social.events);
    }
}
