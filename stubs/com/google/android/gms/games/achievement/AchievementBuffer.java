package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Play Games' AchievementBuffer: the achievements that a load answered. It holds no
 * native data, so close() has nothing to release.
 */
public final class AchievementBuffer implements Iterable<Achievement>
{
    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements)
    {
        this.achievements = achievements;
    }

    public int getCount()
    {
        return achievements.size();
    }

    /**
     * Empty here; in Play Games, close releases the buffer's data.
     */
    public void close()
    {
    }

    @Override
    public Iterator<Achievement> iterator()
    {
        return achievements.iterator();
    }
}
