package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, the engine that hosts the plug-ins in a game: the game's activity,
 * and UnitySendMessage, which delivers to a scene object by printing one line, e.g.
 * SimpleIAP.OnProductPurchased(noads).
 */
public class UnityPlayer
{
    /**
     * Null until assigned; Unity's player sets it itself.
     */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        System.out.println(gameObject + "." + methodName + "(" + message + ")");
    }
}
