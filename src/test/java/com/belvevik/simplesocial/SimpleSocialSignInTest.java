/*
 * Runs one sign-in cycle: a score submitted while signed out fails, signIn reports signedIn with a
 * player ID, a later score is submitted, and signOut takes effect at once. Results for request
 * code 9001 are then fed to onActivityResult: a cancel reports signInFailed, and RESULT_OK leads
 * to signedIn.
 */
package com.belvevik.simplesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belvevik.example.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleSocialSignInTest
{
    @Test
    public void signsInSubmitsScoresSignsOutAndAnswersTheSignInDialog() throws Exception
    {
        SocialEvents social = new SocialEvents();
        SimpleSocial.setDelegate(social);
        SimpleSocial.initialize(Robolectric.buildActivity(UnityGame.GameActivity.class).setup().get());

        SimpleSocial.submitScore(10, "high-scores");
        SimpleSocial.signIn();
        social.events.await("signedIn");
        assertTrue(SimpleSocial.isSignedIn());
        assertNotNull(social.playerID);
        SimpleSocial.submitScore(1500, "high-scores");
        social.events.await("scoreSubmitted 1500 high-scores");
        SimpleSocial.signOut();
        // This is checked without an await, so signOut takes effect before it returns.
        assertFalse(SimpleSocial.isSignedIn());
        assertEquals(Arrays.asList("submitScoreFailed 10 high-scores", "signedIn", "scoreSubmitted 1500 high-scores", "signedOut"),
                social.events);

        // The sign-in dialog's answer
        social.events.clear();
        SimpleSocial.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        SimpleSocial.onActivityResult(9001, Activity.RESULT_OK, null);
        social.events.await("signedIn");
        assertEquals(Arrays.asList("signInFailed", "signedIn"), social.events);
    }
}
