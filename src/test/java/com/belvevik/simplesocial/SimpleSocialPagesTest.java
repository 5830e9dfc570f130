/*
 * Checks that each social page opens through its app's own URI scheme. The Twitter screen name
 * goes into the query, while the Facebook URI takes the second argument, 1234, as the page ID and
 * leaves out the first.
 */
package com.belvevik.simplesocial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.belvevik.example.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleSocialPagesTest
{
    @Test
    public void opensTheAppLinksOfSocialPages()
    {
        UnityGame.GameActivity activity = Robolectric.buildActivity(UnityGame.GameActivity.class).setup().get();
        SimpleSocial.initialize(activity);

        SimpleSocial.openTwitterPage("game");
        assertEquals(Uri.parse("twitter://user?screen_name=game"), shadowOf(activity).getNextStartedActivity().getData());
        SimpleSocial.openFacebookPage("game", "1234");
        assertEquals(Uri.parse("fb://page/1234"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
