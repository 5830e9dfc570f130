/*
 * Forwards each SimpleSocial callback to a Unity GameObject by invoking
 * UnityPlayer.UnitySendMessage through reflection, which needs no Unity classes at compile time.
 */
package com.belvevik.simplesocial;

import android.util.Log;

import java.lang.reflect.Method;

public class SimpleSocialUnity extends SimpleSocialDelegate
{
    /**
     * Unity scripts must sit on a GameObject with this exact name to receive the messages.
     */
    private final String gameObjectName = "SimpleSocial";

    public SimpleSocialUnity()
    {
        Log.d(SimpleSocial.TAG, "Unity delegate created.");
    }

    @Override
    public void signedIn(String playerID)
    {
        sendUnityMessage(gameObjectName, "OnSignedIn", playerID);
    }

    @Override
    public void signInFailed()
    {
        // Events without data send an empty string as the message.
        sendUnityMessage(gameObjectName, "OnSignInFailed", "");
    }

    @Override
    public void signedOut()
    {
        sendUnityMessage(gameObjectName, "OnSignedOut", "");
    }

    @Override
    public void scoreSubmitted(long score, String leaderboardID)
    {
        // Score and leaderboard ID are joined with a semicolon, e.g. 1500 and "top" become
        // "1500;top".
        sendUnityMessage(gameObjectName, "OnScoreSubmitted", score + ";" + leaderboardID);
    }

    @Override
    public void submitScoreFailed(long score, String leaderboardID)
    {
        sendUnityMessage(gameObjectName, "OnSubmitScoreFailed", score + ";" + leaderboardID);
    }

    @Override
    public void achievementUnlocked(String achievementID)
    {
        sendUnityMessage(gameObjectName, "OnAchievementUnlocked", achievementID);
    }

    @Override
    public void unlockAchievementFailed(String achievementID)
    {
        sendUnityMessage(gameObjectName, "OnUnlockAchievementFailed", achievementID);
    }

    @Override
    public void shareDialogClosed(boolean completed)
    {
        // The flag is sent as the text true or false.
        sendUnityMessage(gameObjectName, "OnShareDialogClosed", completed ? "true" : "false");
    }

    private void sendUnityMessage(final String gameObject,
                                  final String methodName,
                                  final String message)
    {
        // Reflection failures are only logged, so without a Unity runtime the message is dropped.
        try
        {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessage = unityPlayerClass.getMethod("UnitySendMessage",
                    String.class, String.class, String.class);
            unitySendMessage.invoke(null, gameObject, methodName, message);
        }
        catch (Exception e)
        {
            Log.d(SimpleSocial.TAG, "Could not find UnitySendMessage()..");
        }
    }
}
