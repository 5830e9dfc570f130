package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Stand-in for Play Games' Leaderboards API.
 */
public interface Leaderboards
{
    Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId);
    PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient apiClient, String leaderboardId, long score);

    /**
     * Lacks getScoreData(), which Play Games' result declares.
     */
    interface SubmitScoreResult extends Result
    {
    }
}
