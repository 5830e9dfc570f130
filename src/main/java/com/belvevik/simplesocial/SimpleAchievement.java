/*
 * Holds one achievement ID and its unlocked flag, as cached by SimpleSocial's unlock logic.
 */
package com.belvevik.simplesocial;

public class SimpleAchievement
{
    public String ID;
    public boolean unlocked;

    public SimpleAchievement(final String ID, final boolean unlocked)
    {
        this.ID = ID;
        this.unlocked = unlocked;
    }
}
