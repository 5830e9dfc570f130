package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Stand-in for Play Games' Achievements API.
 */
public interface Achievements
{
    Intent getAchievementsIntent(GoogleApiClient apiClient);
    PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload);
    PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient apiClient, String id);

    interface LoadAchievementsResult extends Result
    {
        AchievementBuffer getAchievements();
    }

    /**
     * Lacks getAchievementId(), which Play Games' result declares.
     */
    interface UpdateAchievementResult extends Result
    {
    }
}
