/*
 * Wraps Google Play Games sign-in, leaderboards and achievements, plus a system share chooser and
 * links to social pages, behind static methods that report their outcomes to a delegate object.
 * initialize stores the activity, creates the callback instance and the API client, and picks a
 * delegate; most other methods read that shared static state. Requests that need a connection
 * either fail straight to the delegate or, for the two UI screens, set a pending flag and start
 * sign-in so that onConnected opens the screen. Activity results must be forwarded through
 * onActivityResult to finish dialog-based sign-in and to report share-chooser closes.
 */
package com.belvevik.simplesocial;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance exists only to receive the client's connection callbacks; all state and the public
 * API are static.
 */
public class SimpleSocial implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

    public static final String TAG = "SimpleSocial";

    // A list of pairs ('achievement ID'=>'is unlocked')
    public static Map<String, SimpleAchievement> _achievements = null;

    /**
     * Created by initialize and registered as the client's connection and failure listener.
     */
    private static SimpleSocial _instance;
    private static Activity _mainActivity;
    /**
     * Null until initialize builds it, and stays null if the Play services class cannot be loaded
     * or building throws.
     */
    private static GoogleApiClient _mGoogleApiClient;
    /**
     * Starts as a no-op delegate and is never assigned null, so callbacks fired before setDelegate
     * or initialize still have a target.
     */
    private static SimpleSocialDelegate _delegate = new SimpleSocialDelegate();
    private static boolean _isInitialized = false;
    /**
     * Once true, initialize keeps the chosen delegate instead of switching to the Unity delegate
     * when Unity is detected.
     */
    private static boolean _isDelegateSet = false;
    /**
     * Pending UI request that onConnected carries out after a sign-in started by showLeaderboardUI
     * or showAchievementsUI; at most one of the two show flags is set by those methods.
     */
    private static String _leaderboardIDOnConnect = "";
    private static boolean _showLeaderboardOnConnect = false;
    private static boolean _showAchievementsOnConnect = false;
    /**
     * Wall-clock time the share chooser was opened, read in onActivityResult to guess whether the
     * user shared.
     */
    private static long _shareDialogOpenedTime = 0;

    public static void initialize(final Activity activity)
    {
        // Later calls are ignored once initialization succeeded, so the first non-null activity
        // stays in use; a null activity leaves the class uninitialized and can be retried.
        if (!_isInitialized)
        {
            if (activity == null)
            {
                Log.d(TAG, "Can't initialize with null activity.");
            }
            else
            {
                _mainActivity = activity;
                // The instance must exist before the client is built, since the builder registers
                // it as the listener.
                _instance = new SimpleSocial();
                createGoogleApiClient();
                createDefaultDelegateIfNeeded();
                _isInitialized = true;
            }
        }
    }

    public static void setDelegate(final SimpleSocialDelegate delegate)
    {
        if (delegate != null)
        {
            _delegate = delegate;
        }
        else
        {
            _delegate = new SimpleSocialDelegate();
        }
        // Marking the delegate as set, even for null, stops initialize from replacing it with the
        // Unity delegate.
        _isDelegateSet = true;
    }

    public static boolean isSignedIn()
    {
        try
        {
            // Any exception from the client is treated as not signed in, so callers can use this
            // as a plain guard.
            return _mGoogleApiClient != null && _mGoogleApiClient.isConnected();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void signIn()
    {
        signIn(true);
    }

    /**
     * Only starts a connection; success arrives in onConnected and failure in onConnectionFailed
     * or onActivityResult, which report to the delegate.
     */
    public static void signIn(final boolean clearOnConnectedShowFlags)
    {
        if (clearOnConnectedShowFlags)
        {
            // Every time you call signIn and have it connect:
            // The program should not try to display the leaderboard or
            // achievements automatically (if it would be, the behaviour
            // that started the signIn call would be overridden).
            _showLeaderboardOnConnect = false;
            _showAchievementsOnConnect = false;
        }

        if (!_isInitialized)
        {
            Log.d(TAG, "Can't sign in. You need to use initialize(..) first.");
            _delegate.signInFailed();
            return;
        }

        try
        {
            // Check if already connected
            if (_mGoogleApiClient != null && (_mGoogleApiClient.isConnected() || _mGoogleApiClient.isConnecting()))
            {
                // A call while a connection is running does not start another; the outcome of the
                // running attempt is still reported.
                Log.d(TAG, "Already connecting / connected.");
            }
            else
            {
                if (_mGoogleApiClient != null)
                {
                    Log.d(TAG, "Trying to connect to Google Play Game Services.");
                    _mGoogleApiClient.connect();
                }
                else
                {
                    Log.d(TAG, "Could not create GoogleApiClient. GoogleApiClient = null.");
                    _delegate.signInFailed();
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions from connect are reported as a failed sign-in rather than thrown to the
            // caller.
            _delegate.signInFailed();
        }
    }

    public static void signOut()
    {
        if (isSignedIn())
        {
            // signedOut is only signalled when a connection existed; calling while signed out
            // reports nothing.
            _mGoogleApiClient.disconnect();
            _delegate.signedOut();
        }
    }

    public static void showLeaderboardUI(final String leaderboardID)
    {
        if (isSignedIn() == false)
        {
            // Sign in first if not signed in yet
            _leaderboardIDOnConnect = leaderboardID;
            _showLeaderboardOnConnect = true;
            _showAchievementsOnConnect = false;
            // Passing false keeps the pending flags just set, so onConnected opens the leaderboard
            // with the stored ID.
            signIn(false);
        }
        else
        {
            if (_mainActivity != null)
            {
                // Request code 789789 is not matched in onActivityResult, so closing this screen
                // triggers no callback.
                _mainActivity.startActivityForResult(
                        Games.Leaderboards.getLeaderboardIntent(_mGoogleApiClient, leaderboardID), 789789);
            }
        }
    }

    public static void submitScore(final long score, final String leaderboardID)
    {
        if (!isSignedIn())
        {
            // When not signed in this fails at once without trying to sign in.
            _delegate.submitScoreFailed(score, leaderboardID);
        }
        else
        {
            // The immediate variant waits for the server; status code 0 is taken as success, and
            // any other status goes to submitScoreFailed with the same score and ID.
            Games.Leaderboards.submitScoreImmediate(_mGoogleApiClient, leaderboardID, score)
                    .setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>()
                    {
                        @Override
                        public void onResult(Leaderboards.SubmitScoreResult submitScoreResult)
                        {
                            if (submitScoreResult.getStatus().getStatusCode() == 0)
                            {
                                _delegate.scoreSubmitted(score, leaderboardID);
                            }
                            else
                            {
                                _delegate.submitScoreFailed(score, leaderboardID);
                            }
                        }
                    });
        }
    }

    public static void showAchievementsUI()
    {
        if (!isSignedIn())
        {
            // Sign in first if not signed in yet
            _showLeaderboardOnConnect = false;
            _showAchievementsOnConnect = true;
            // As with the leaderboard, onConnected opens the achievements screen once the
            // connection is made.
            signIn(false);
        }
        else
        {
            if (_mainActivity != null)
            {
                _mainActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(_mGoogleApiClient), 789790);
            }
        }
    }

    /**
     * Builds a map of achievement states on first use, then refuses IDs that are unknown or
     * already unlocked before asking the server; each path ends in a delegate callback.
     */
    public static void unlockAchievement(final String achievementID)
    {
        Log.d(TAG, "Trying to unlock achievement " + achievementID + ".");
        if (!isSignedIn())
        {
            _delegate.unlockAchievementFailed(achievementID);
        }
        else
        {
            // No achievements loaded yet
            if (_achievements == null)
            {
                Log.d(TAG, "Loading achievements.");
                // false means no forced reload, so the achievement data may come from the local
                // cache. The map is built once a load succeeds and then reused for the rest of the
                // process.
                Games.Achievements.load(_mGoogleApiClient, false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
                {
                    @Override
                    public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult)
                    {
                        if (loadAchievementsResult.getStatus().getStatusCode() != 0)
                        {
                            // Nothing is cached, so the next unlock loads again.
                            _delegate.unlockAchievementFailed(achievementID);
                            return;
                        }

                        _achievements = new HashMap<String, SimpleAchievement>();
                        AchievementBuffer achievementBuffer = loadAchievementsResult.getAchievements();

                        for (Achievement achievement : achievementBuffer)
                        {
                            // Keyed by achievement ID; the flag reflects the state at load time
                            // and afterwards changes only through this class.
                            _achievements.put(achievement.getAchievementId(), new SimpleAchievement(
                                    achievement.getAchievementId(),
                                    achievement.getState() == Achievement.STATE_UNLOCKED));
                        }
                        // The buffer is closed after the states are copied into SimpleAchievement
                        // objects, which do not depend on it.
                        achievementBuffer.close();

                        Log.d(TAG, achievementBuffer.getCount() + " achievements loaded.");

                        // Recursive call to actually (try to) unlock the achievement after loading
                        SimpleSocial.unlockAchievement(achievementID);
                    }
                });
            }
            else
            {
                // Achievements loaded, can check achievement
                SimpleAchievement achievement = _achievements.get(achievementID);

                // Unknown IDs fail without contacting the server; the map is not reloaded, so an
                // ID missing at load time stays unknown for the rest of the process.
                if (achievement == null)
                {
                    // Achievement not found
                    Log.d(TAG, "Could not unlock achievement. Achievement not found.");

                    _delegate.unlockAchievementFailed(achievementID);
                }

                // Check if achievement is already unlocked
                else if (achievement.unlocked)
                {
                    Log.d(TAG, "Could not unlock achievement. Achievement already unlocked.");

                    _delegate.unlockAchievementFailed(achievementID);
                }

                // Unlock
                else
                {
                    Log.d(TAG, "Unlocking achievement.");
                    // Set before the server request is sent, so a repeat call for the same ID
                    // while the unlock is in flight takes the already-unlocked path instead of
                    // sending again. A refused unlock clears it, so it can be tried again.
                    achievement.unlocked = true;

                    // As with scores, status code 0 counts as success.
                    Games.Achievements.unlockImmediate(_mGoogleApiClient, achievementID)
                            .setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>()
                            {
                                @Override
                                public void onResult(Achievements.UpdateAchievementResult updateAchievementResult)
                                {
                                    if (updateAchievementResult.getStatus().getStatusCode() == 0)
                                    {
                                        _delegate.achievementUnlocked(achievementID);
                                    }
                                    else
                                    {
                                        achievement.unlocked = false;
                                        _delegate.unlockAchievementFailed(achievementID);
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Decodes the image at imagePath and saves it as a new timestamped PNG under the public
     * Pictures folder, asks the media scanner to index it, then opens a chooser for a send intent
     * with the message and, if saving worked, the image.
     */
    public static void showShareDialog(final String imagePath,
                                       final String message,
                                       final String customImageAlbumName)
    {
        if (_mainActivity == null)
        {
            Log.d(TAG, "You need to initialize before trying to open share dialog.");
            // Without an activity the close is reported as not completed right away.
            _delegate.shareDialogClosed(false);
        }
        else
        {
            Log.d(TAG, "Starting to share...");

            File newImageFile = null;
            Uri newImageUri = null;

            // Create image
            if (imagePath != null)
            {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                // The album name is joined with the current time in milliseconds, e.g. album
                // "Shots" at 12345 ms gives Shots/12345.png inside Pictures.
                newImageFile = GetAlbumStorageDir(
                        customImageAlbumName + "/" + System.currentTimeMillis() + ".png");
                // Any existing file at that path is removed before writing.
                if (newImageFile != null && newImageFile.exists())
                {
                    newImageFile.delete();
                }

                try
                {
                    // Any failure here, including a null bitmap or null file, is caught and clears
                    // newImageFile, so the share goes out with text only.
                    FileOutputStream out = new FileOutputStream(newImageFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    newImageFile = null;
                }

                newImageUri = null;
                if (newImageFile != null)
                {
                    // The scan broadcast lets gallery apps list the saved picture.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    newImageUri = Uri.fromFile(newImageFile);
                    mediaScanIntent.setData(newImageUri);
                    _mainActivity.sendBroadcast(mediaScanIntent);
                }
            }

            // Open dialog
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The wildcard type lets targets for either text or images appear in the chooser.
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            if (newImageFile != null)
            {
                shareIntent.putExtra(Intent.EXTRA_STREAM, newImageUri);
            }
            // Read permission lets the chosen app open the image URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            // Listen for when the dialog is closed
            _shareDialogOpenedTime = System.currentTimeMillis();

            // Request code 807175 is what onActivityResult matches to report the close.
            _mainActivity.startActivityForResult(Intent.createChooser(shareIntent, "send"), 807175);
        }
    }

    /**
     * Returns the name as a path under the shared Pictures directory after creating it and its
     * parents as directories, or null when mkdirs reports that nothing was created, which includes
     * a path that already exists.
     */
    public static File GetAlbumStorageDir(String AlbumName)
    {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), AlbumName);

        if (!file.mkdirs())
        {
            file = null;
        }

        return file;
    }

    /**
     * Tries the app's own URI scheme first and falls back to the web profile when starting that
     * intent throws, as it does when no installed app handles the scheme.
     */
    public static void openTwitterPage(final String twitterPageName)
    {
        if (_mainActivity == null)
        {
            Log.d(TAG, "Can't open twitter page. You need to initialize first.");
        }
        else
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + twitterPageName));
                _mainActivity.startActivity(intent);
            }
            catch (Exception e)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/" + twitterPageName));
                _mainActivity.startActivity(intent);
            }
        }
    }

    /**
     * Same pattern: the page ID builds the app URI and the page name builds the web fallback.
     */
    public static void openFacebookPage(final String facebookPageName,
                                        final String facebookPageID)
    {
        if (_mainActivity == null)
        {
            Log.d(TAG, "Can't open facebook page. You need to initialize first.");
        }
        else
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + facebookPageID));
                _mainActivity.startActivity(intent);
            }
            catch (Exception e)
            {
                _mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + facebookPageName)));
            }
        }
    }

    /**
     * Must be called from the host activity's onActivityResult; only codes 9001 and 807175 are
     * acted on and all others are ignored.
     */
    public static void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        // Sign-in results need the client; a share-dialog close is reported even without one.
        if (_mGoogleApiClient != null || requestCode == 807175)
        {
            // For google games sign in dialog
            if (requestCode == 9001)
            {
                // After the resolution dialog succeeds, connecting again lets onConnected fire.
                if (responseCode == Activity.RESULT_OK)
                {
                    Log.d(TAG, "Pressed OK in the sign in dialog.");
                    _mGoogleApiClient.connect();
                }
                else
                {
                    Log.d(TAG, "Connection dialog cancelled.");
                    _delegate.signInFailed();
                }
            }

            // For native share dialog closing
            else if (requestCode == 807175)
            {
                // Dialog opened and closed quickly -> user probably didn't share anything (can't know for sure)
                long timeDifferenceInSeconds = (System.currentTimeMillis() - _shareDialogOpenedTime) / 1000;
                // Whole seconds are truncated: 4,999 ms gives 4 and reports false, while 5,000 ms
                // gives 5 and reports true.
                _delegate.shareDialogClosed(timeDifferenceInSeconds > 4);
            }
        }
    }

    // Private
    private static void createGoogleApiClient()
    {
        // Builds the client only once, after checking by reflection that its class can be loaded;
        // if not, the client stays null and signIn reports failure.
        if (_mGoogleApiClient == null)
        {
            // Check if library is ok
            boolean isApiClientClassFound = false;

            try
            {
                Class googleApiClass = Class.forName("com.google.android.gms.common.api.GoogleApiClient");
                if (googleApiClass != null)
                {
                    isApiClientClassFound = true;
                }
            }
            catch (ClassNotFoundException c)
            {
                isApiClientClassFound = false;
            }

            if (!isApiClientClassFound)
            {
                Log.d(TAG, "Could not create GoogleApiClient object because the class does not exist...");
            }
            else
            {
                try
                {
                    // Requests the Games API with its scope and routes connection callbacks to the
                    // instance created in initialize.
                    _mGoogleApiClient = new GoogleApiClient.Builder(_mainActivity)
                            .addConnectionCallbacks(_instance)
                            .addOnConnectionFailedListener(_instance)
                            .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                            .build();
                }
                catch (Exception e)
                {
                    Log.d(TAG, "Could not create GoogleApiClient object.");
                    Log.d(TAG, "Error message: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    private static void createDefaultDelegateIfNeeded()
    {
        // Runs only while no delegate was chosen through setDelegate; a non-null
        // UnityPlayer.currentActivity switches to the Unity delegate, otherwise the existing
        // delegate stays.
        if (_delegate == null || !_isDelegateSet)
        {
            // Check if unity mode
            Activity unityActivity = null;

            try
            {
                Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                // Any failure, such as the class being absent, leaves unityActivity null and is
                // ignored.
                unityActivity = (Activity) unityPlayerClass.getField("currentActivity").get(null);
            }
            catch (Exception e)
            {
            }

            // Create delegate
            if (unityActivity != null)
            {
                _delegate = new SimpleSocialUnity();
            }
            else if (_delegate == null)
            {
                _delegate = new SimpleSocialDelegate();
            }
        }
    }

    // OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // A resolvable failure starts the system dialog with request code 9001, whose result comes
        // back through onActivityResult; only unresolvable errors report signInFailed here.
        if (connectionResult.hasResolution())
        {
            Log.d(TAG, "Failed to auto connect. Try with a dialog.");
            try
            {
                connectionResult.startResolutionForResult(_mainActivity, 9001);
            }
            catch (IntentSender.SendIntentException e)
            {
                // If the dialog cannot be started, connecting again is attempted instead.
                _mGoogleApiClient.connect();
            }
        }
        else
        {
            Log.d(TAG, "Failed to connect to Google Play Game Services. ConnectionResult: "
                    + connectionResult.getErrorCode());
            _delegate.signInFailed();
        }
    }

    // ConnectionCallbacks
    @Override
    public void onConnected(Bundle connectionHint)
    {
        Log.d(TAG, "Successfully connected to Google Play Game Services.");
        // The delegate hears about the sign-in before any pending screen opens.
        _delegate.signedIn(Games.Players.getCurrentPlayerId(_mGoogleApiClient));

        // Do pending action
        if (_mainActivity != null)
        {
            if (_showLeaderboardOnConnect)
            {
                _mainActivity.startActivityForResult(
                        Games.Leaderboards.getLeaderboardIntent(_mGoogleApiClient, _leaderboardIDOnConnect), 789789);
            }
            else if (_showAchievementsOnConnect)
            {
                _mainActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(_mGoogleApiClient), 789790);
            }
        }

        // Reset
        _showLeaderboardOnConnect = false;
        // Both flags are cleared even when no activity is set, so this request does not carry over
        // to a later connection.
        _showAchievementsOnConnect = false;
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // Reconnects at once; the outcome arrives through the same onConnected or
        // onConnectionFailed paths.
        Log.d(TAG, "Connection suspended from Google Play Game Services. Reconnecting..");
        _mGoogleApiClient.connect();
    }
}
