/*
 * Shares an image through SimpleSocial and checks each step. The image is saved under Pictures in
 * a folder named by the third argument, and the saved file's URI is broadcast. A chooser is then
 * started for a result, with an inner intent that carries the message and the file, and forwarding
 * that result reports the dialog closed.
 */
package com.belvevik.simplesocial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.belvevik.example.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleSocialShareTest
{
    @Test
    public void sharesTheImageAsPngWithTheMessage() throws Exception
    {
        UnityGame.GameActivity activity = Robolectric.buildActivity(UnityGame.GameActivity.class).setup().get();
        SocialEvents social = new SocialEvents();
        SimpleSocial.setDelegate(social);
        SimpleSocial.initialize(activity);

        SimpleSocial.showShareDialog(new File("stubs/campaign/images/portrait.png").getAbsolutePath(), "I scored 1500!", "Game");

        // listFiles gives null if that folder was never made, and the next line then throws.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Game").listFiles();
        assertEquals(1, saved.length);
        byte[] header = new byte[4];
        new FileInputStream(saved[0]).read(header);
        // Every PNG file begins with 0x89 and the letters PNG, so this checks the saved format.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, header);
        assertEquals(Uri.fromFile(saved[0]), shadowOf(activity).getBroadcastIntents().get(0).getData());

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I scored 1500!", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(saved[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
        SimpleSocial.onActivityResult(chooser.requestCode, Activity.RESULT_OK, null);
        // Even with RESULT_OK, the close is reported as not completed.
        assertEquals(Arrays.asList("shareDialogClosed false"), social.events);
    }
}
