/*
 * Base delegate whose callbacks do nothing; SimpleSocial uses it as the default, and subclasses
 * override only the events they want to observe.
 */
package com.belvevik.simplesocial;

import android.util.Log;

public class SimpleSocialDelegate
{
    public SimpleSocialDelegate() { Log.d(SimpleSocial.TAG, "Dummy delegate created."); }
    public void signedIn(String playerID) {}
    public void signInFailed() {}
    public void signedOut() {}
    public void scoreSubmitted(long score, String leaderboardID) {}
    public void submitScoreFailed(long score, String leaderboardID) {}
    public void achievementUnlocked(String achievementID) {}
    public void unlockAchievementFailed(String achievementID) {}
    public void shareDialogClosed(boolean completed) {}
}
