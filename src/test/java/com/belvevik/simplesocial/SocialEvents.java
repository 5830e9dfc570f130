/*
 * Each callback becomes one text event: the callback name, then its arguments separated by single
 * spaces, so tests compare the events with plain lists of strings.
 */
package com.belvevik.simplesocial;

import com.belvevik.Events;

/**
 * Records SimpleSocial's delegate events.
 */
public class SocialEvents extends SimpleSocialDelegate
{
    public final Events events = new Events();
    public String playerID;

    @Override
    public void signedIn(String playerID)
    {
        // The event leaves the ID out, so tests read it from this field; only the latest ID is
        // kept.
        this.playerID = playerID;
        events.add("signedIn");
    }

    @Override public void signInFailed() { events.add("signInFailed"); }
    @Override public void signedOut() { events.add("signedOut"); }
    @Override public void scoreSubmitted(long score, String leaderboardID) { events.add("scoreSubmitted " + score + " " + leaderboardID); }
    @Override public void submitScoreFailed(long score, String leaderboardID) { events.add("submitScoreFailed " + score + " " + leaderboardID); }
    @Override public void achievementUnlocked(String achievementID) { events.add("achievementUnlocked " + achievementID); }
    @Override public void unlockAchievementFailed(String achievementID) { events.add("unlockAchievementFailed " + achievementID); }
    @Override public void shareDialogClosed(boolean completed) { events.add("shareDialogClosed " + completed); }
}
