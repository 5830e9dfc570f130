/*
 * Listens to InterstitialAd and records each callback as a short word in events. Each instance
 * gives CampaignServer.start its own new temporary folder to serve from. Tests put the campaign
 * index there with writeCampaign and the ad images with copySampleImage. InterstitialAdLoadTest
 * shows that a load fails until both exist.
 */
package com.belvevik.ads;

import com.belvevik.Events;

import example.ads.CampaignServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Records InterstitialAd's listener events, and serves a campaign that the test writes through the
 * campaign server stand-in.
 */
public class AdEvents implements InterstitialAd.Listener
{
    public final Events events = new Events();
    public final File campaignFolder;

    public AdEvents() throws IOException
    {
        // A new, empty temporary folder, so nothing is served until the test writes it.
        campaignFolder = Files.createTempDirectory("campaign").toFile();
        CampaignServer.start(campaignFolder);
    }

    /**
     * The campaign's ads, each an ID and the name of a sample image.
     */
    public void writeCampaign(String... idsAndImages) throws IOException
    {
        // Each ID and image pair becomes one JSON object, and the objects are joined by commas.
        // The image name is also the orientation, so summer-sale, portrait gives ID summer-sale,
        // image portrait.png and orientation portrait.
        String ads = "";
        for (int i = 0; i < idsAndImages.length; i += 2)
        {
            ads += (i > 0 ? "," : "") + "{\"ID\": \"" + idsAndImages[i] + "\", \"image\": \"http://ads.example/" + idsAndImages[i + 1]
                    + ".png\", \"link\": \"http://ads.example/" + idsAndImages[i] + "\", \"orientation\": \"" + idsAndImages[i + 1] + "\"}";
        }
        // Makes the interstitial-ad folder first, so the FileWriter can create index.json inside
        // it.
        new File(campaignFolder, "interstitial-ad").mkdirs();
        FileWriter writer = new FileWriter(new File(campaignFolder, "interstitial-ad/index.json"));
        writer.write("{\"interstitial-ads\": [" + ads + "]}");
        writer.close();
    }

    public void copySampleImage(String image) throws IOException
    {
        // Copies the named sample image into the campaign folder under the same file name,
        // replacing any earlier copy.
        Files.copy(new File("stubs/campaign/images/" + image + ".png").toPath(), new File(campaignFolder, image + ".png").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @Override public void onInterstitialAdLoaded() { events.add("loaded"); }
    @Override public void onInterstitialAdLoadFailed() { events.add("loadFailed"); }
    @Override public void onInterstitialAdShown() { events.add("shown"); }
    @Override public void onInterstitialAdShowFailed() { events.add("showFailed"); }
    @Override public void onInterstitialAdClosed() { events.add("closed"); }
    @Override public void onInterstitialAdClicked() { events.add("clicked"); }
}
