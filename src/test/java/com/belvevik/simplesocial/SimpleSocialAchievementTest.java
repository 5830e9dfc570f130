/*
 * Checks when unlockAchievement succeeds against Games: it fails before sign-in, while offline,
 * for an ID that setAchievementIds did not name, and for an achievement already unlocked. A
 * signed-in, online unlock of a known locked achievement reports achievementUnlocked. A refused
 * unlock leaves the achievement locked, so it can be tried again.
 */
package com.belvevik.simplesocial;

import static org.junit.Assert.assertEquals;

import com.belvevik.example.UnityGame;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleSocialAchievementTest
{
    @Test
    public void unlocksEachKnownAchievementOnce() throws Exception
    {
        // Games keeps its state in static fields, so this resets the list and marks both
        // achievements locked. For the same reason, setOnline is left true at the end.
        Games.setAchievementIds("first-win", "high-score");
        SocialEvents social = new SocialEvents();
        SimpleSocial.setDelegate(social);
        SimpleSocial.initialize(Robolectric.buildActivity(UnityGame.GameActivity.class).setup().get());

        SimpleSocial.unlockAchievement("first-win");
        SimpleSocial.signIn();
        social.events.await("signedIn");
        Games.setOnline(false);
        SimpleSocial.unlockAchievement("high-score");
        social.events.await("unlockAchievementFailed high-score");
        Games.setOnline(true);
        SimpleSocial.unlockAchievement("first-win");
        social.events.await("achievementUnlocked first-win");
        // first-win is already unlocked, so this unlock fails.
        SimpleSocial.unlockAchievement("first-win");
        // An ID missing from setAchievementIds fails as well.
        SimpleSocial.unlockAchievement("no-such-achievement");
        assertEquals(Arrays.asList("unlockAchievementFailed first-win", "signedIn", "unlockAchievementFailed high-score",
                "achievementUnlocked first-win", "unlockAchievementFailed first-win",
                "unlockAchievementFailed no-such-achievement"), social.events);

        // An unlock that the server refuses can be tried again.
        social.events.clear();
        Games.setOnline(false);
        SimpleSocial.unlockAchievement("high-score");
        social.events.await("unlockAchievementFailed high-score");
        Games.setOnline(true);
        SimpleSocial.unlockAchievement("high-score");
        social.events.await("achievementUnlocked high-score");
        assertEquals(Arrays.asList("unlockAchievementFailed high-score", "achievementUnlocked high-score"), social.events);
    }
}
