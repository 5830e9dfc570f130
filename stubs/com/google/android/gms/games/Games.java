/*
 * Keeps one player, the best scores and the achievement states in static fields shared by all
 * callers, so state set by one caller stays for the next. Calls on a disconnected client answer
 * SIGN_IN_REQUIRED here, where Play Games throws IllegalStateException.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Play Games services, a sign-in service and a game's server: one local player with an
 * ID of its own, the best score of each leaderboard, and the achievements that the host names with
 * setAchievementIds, as the game's console would. The screens are plain intents of the stand-in's
 * own. Status 0 is success.
 */
public final class Games
{
    public static final String ACTION_SHOW_LEADERBOARD = "stubs.games.SHOW_LEADERBOARD";
    public static final String ACTION_SHOW_ACHIEVEMENTS = "stubs.games.SHOW_ACHIEVEMENTS";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
    private static final int STATUS_SIGN_IN_REQUIRED = 4;
    private static final int STATUS_NETWORK_ERROR = 7;
    private static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;

    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope();

    private static final String playerId = UUID.randomUUID().toString();
    private static final Map<String, Long> bestScores = new HashMap<String, Long>();
    private static final Map<String, Boolean> unlockedAchievements = new LinkedHashMap<String, Boolean>();
    private static boolean online = true;

    /**
     * The stand-in's own: the game's achievements, all locked.
     */
    public static void setAchievementIds(String... achievementIds)
    {
        unlockedAchievements.clear();
        for (String achievementId : achievementIds)
        {
            unlockedAchievements.put(achievementId, false);
        }
    }

    /**
     * The stand-in's own: while offline, loading and unlocking achievements fail as without a network.
     */
    public static void setOnline(boolean isOnline)
    {
        online = isOnline;
    }

    public static final Players Players = new Players()
    {
        @Override
        public String getCurrentPlayerId(GoogleApiClient apiClient)
        {
            return apiClient.isConnected() ? playerId : null;
        }
    };

    public static final Leaderboards Leaderboards = new Leaderboards()
    {
        @Override
        public Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId)
        {
            return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        }

        @Override
        public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient apiClient, String leaderboardId, long score)
        {
            if (!apiClient.isConnected())
            {
                return PendingResult.<SubmitScoreResult>of(new Answer(STATUS_SIGN_IN_REQUIRED, null));
            }
            Long best = bestScores.get(leaderboardId);
            // A higher score always counts as better here, whatever order the leaderboard has in
            // Play Games.
            if (best == null || score > best)
            {
                bestScores.put(leaderboardId, score);
            }
            return PendingResult.<SubmitScoreResult>of(new Answer(0, null));
        }
    };

    public static final Achievements Achievements = new Achievements()
    {
        @Override
        public Intent getAchievementsIntent(GoogleApiClient apiClient)
        {
            return new Intent(ACTION_SHOW_ACHIEVEMENTS);
        }

        @Override
        public PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload)
        {
            List<Achievement> achievements = new ArrayList<Achievement>();
            for (final Map.Entry<String, Boolean> entry : unlockedAchievements.entrySet())
            {
                // Locked achievements are always REVEALED here, never hidden, and forceReload is
                // ignored.
                final int state = entry.getValue() ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED;
                achievements.add(new Achievement()
                {
                    @Override
                    public String getAchievementId()
                    {
                        return entry.getKey();
                    }

                    @Override
                    public int getState()
                    {
                        return state;
                    }
                });
            }
            int status = !online ? STATUS_NETWORK_ERROR : apiClient.isConnected() ? 0 : STATUS_SIGN_IN_REQUIRED;
            return PendingResult.<LoadAchievementsResult>of(new Answer(status,
                    new AchievementBuffer(status == 0 ? achievements : new ArrayList<Achievement>())));
        }

        @Override
        public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient apiClient, String id)
        {
            int status = 0;
            if (!online)
            {
                status = STATUS_NETWORK_ERROR;
            }
            else if (!apiClient.isConnected())
            {
                status = STATUS_SIGN_IN_REQUIRED;
            }
            else if (!unlockedAchievements.containsKey(id))
            {
                status = STATUS_ACHIEVEMENT_UNKNOWN;
            }
            else
            {
                unlockedAchievements.put(id, true);
            }
            return PendingResult.<UpdateAchievementResult>of(new Answer(status, null));
        }
    };

    private static final class Answer implements Leaderboards.SubmitScoreResult,
            Achievements.LoadAchievementsResult, Achievements.UpdateAchievementResult
    {
        private final Status status;
        private final AchievementBuffer achievements;

        Answer(int statusCode, AchievementBuffer achievements)
        {
            this.status = new Status(statusCode);
            this.achievements = achievements;
        }

        @Override
        public Status getStatus()
        {
            return status;
        }

        @Override
        public AchievementBuffer getAchievements()
        {
            return achievements;
        }
    }
}
